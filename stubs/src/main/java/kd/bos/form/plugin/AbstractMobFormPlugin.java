// Stand-in for the host platform: base class of mobile form plug-ins.
package kd.bos.form.plugin;

public class AbstractMobFormPlugin extends AbstractFormPlugin {
}
