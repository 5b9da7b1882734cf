package app.ui;

/**
 * A validator that asks its link to refresh when the key changed; it always accepts.
 */
class RefreshBinding extends FieldVerifier {
	RefreshBinding(ChildLink block) {
		this.block = block;
	}

	@Override
	public boolean verify(boolean closing) {
		block.refreshIfChanged();
		return true;
	}

	final ChildLink block;
}
