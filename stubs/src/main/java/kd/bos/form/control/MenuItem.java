// Stand-in for the host platform: a menu item control.
package kd.bos.form.control;

public class MenuItem extends Control {
}
