package app.ui;

class RebuildPanelTask implements Runnable
{
	final RemittanceEffectsEditor editor;

	RebuildPanelTask(RemittanceEffectsEditor effectsEditor) {
		editor = effectsEditor;
	}

	@Override
	public void run() {
		// Runs through invokeLater after the refreshes in processSituationChange. The layout is
		// built again in place of the one shown, which would otherwise keep the moved fields.
		editor.owner.getContentPane().removeAll();
		editor.owner.receiptsPanel.buildPanel();
		editor.owner.getContentPane().revalidate();
	}
}
