// Stand-in for the host platform: message box types.
package kd.bos.form;

public enum MessageTypes {
    Default, ComingSoon
}
