/**
 * When shown, asks the license manager to cancel the license. If cancel returns false, it shows an
 * error dialog saying the license is not recurring. Hiding does nothing.
 */
public final class LicenseCanceller extends BaseScreen {

	public final void
	onShow(boolean fromOtherScreen) {
		System.err.println("License cancelling...");
		if (AppContext.getLicenseManager().cancel()) {
			System.err.println("License cancelled... should exit shortly");
		}
		else {
			ErrorDialog.showSingleError("License",
				"This license is not recurring and does not need to be cancelled.", false, true);
		}
	}

	public final void
	onHide(boolean toOtherScreen) { }

}
