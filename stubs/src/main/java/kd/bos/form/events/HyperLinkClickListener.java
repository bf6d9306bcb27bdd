package kd.bos.form.events;

/**
 * Stand-in for the platform: listens to hyperlink clicks.
 */
public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent evt);
}
