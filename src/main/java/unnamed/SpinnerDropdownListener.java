package unnamed;

/**
 * Forwards touches on the spinner to its dropdown popup and shows the popup
 * when forwarding starts.
 */
public final class SpinnerDropdownListener extends TouchForwarder {
    public final SpinnerDropdown popupCallback;
    public final SpinnerView spinner;

    public SpinnerDropdownListener(SpinnerView spinner, SpinnerView anchor, SpinnerDropdown popupCallback) {
        super(anchor);
        this.spinner = spinner;
        this.popupCallback = popupCallback;
    }

    @Override
    public ShowablePopupMenu getPopup() {
        return popupCallback;
    }

    @Override
    public boolean showPopup() {
        final SpinnerView spinner = this.spinner;
        // Shows the popup only when it is not already open, and reports true either way.
        if (!spinner.getInternalPopup().isShowing()) {
            spinner.popup.show(spinner.getTextDirection(), spinner.getTextAlignment());
        }
        return true;
    }
}
