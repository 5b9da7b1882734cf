package app.ui;

class RebuildPanelTask implements Runnable
{
	final RemittanceEffectsEditor editor;

	RebuildPanelTask(RemittanceEffectsEditor effectsEditor) {
		editor = effectsEditor;
	}

	@Override
	public void run() {
		// Runs through invokeLater after the refreshes in processSituationChange.
		editor.owner.receiptsPanel.buildPanel();
	}
}
