// Stand-in for the host platform: ShowType, where a form is shown.
package kd.bos.form;

public enum ShowType {
    Floating, InContainer, MainNewTabPage, Modal, NewTabPage, NewWindow, NonModal
}
