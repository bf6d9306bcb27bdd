package kd.bos.form;

/**
 * Stand-in for the platform: how a form opens.
 */
public enum ShowType {
    Modal, MainNewTabPage
}
