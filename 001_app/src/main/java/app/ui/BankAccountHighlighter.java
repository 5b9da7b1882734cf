/*
 * Turns four code fields red when together they fail a check-digit test, and restores the
 * look-and-feel colours when they pass. The constructor passes the one instance to the form's
 * showResultFor for each field, and the fields are held weakly. perform picks the style from
 * isOpen, which requires 4, 4, 2 and 10 digits and compares the two check characters with digits
 * from computeCheckDigit.
 */
package app.ui;

import java.awt.Color;
import java.lang.ref.WeakReference;

import javax.swing.UIManager;

public final class BankAccountHighlighter extends BackgroundTask {
	/**
	 * Weak references let the fields be collected; a cleared reference reads as null and is
	 * skipped when styling.
	 */
	private WeakReference entityRef, branchRef, checkRef, accountRef;

	private static final int[] weights = { 6, 3, 7, 9, 10, 5, 8, 4, 2, 1 };

	public static void attach(DataForm form, CodeTextField entity, CodeTextField branch, CodeTextField check,
			CodeTextField account) {
		new BankAccountHighlighter(form, entity, branch, check, account);
	}

	private BankAccountHighlighter(DataForm form, CodeTextField entity, CodeTextField branch, CodeTextField check,
			CodeTextField account) {
		super(form);
		entityRef = new WeakReference(entity);
		branchRef = new WeakReference(branch);
		checkRef = new WeakReference(check);
		accountRef = new WeakReference(account);
		form.showResultFor(entity, this);
		form.showResultFor(branch, this);
		form.showResultFor(check, this);
		form.showResultFor(account, this);
	}

	@Override
	public void perform() {
		if (isOpen()) {
			applyValidStyle(entityRef);
			applyValidStyle(branchRef);
			applyValidStyle(checkRef);
			applyValidStyle(accountRef);
		} else {
			applyInvalidStyle(entityRef);
			applyInvalidStyle(branchRef);
			applyInvalidStyle(checkRef);
			applyInvalidStyle(accountRef);
		}
	}

	private void applyValidStyle(WeakReference reference) {
		CodeTextField field = (CodeTextField) reference.get();
		if (field != null) {
			field.setForeground((Color) UIManager.get("TextField.foreground"));
			field.setDisabledTextColor((Color) UIManager.get("TextField.inactiveForeground"));
		}
	}

	private void applyInvalidStyle(WeakReference reference) {
		CodeTextField field = (CodeTextField) reference.get();
		if (field != null) {
			field.setForeground(Color.red);
			field.setDisabledTextColor(Color.red);
		}
	}

	private String textOf(WeakReference reference) {
		CodeTextField field = (CodeTextField) reference.get();
		return field == null ? null : field.getStringValue();
	}

	private boolean isOpen() {
		String entity = textOf(entityRef);
		String branch = textOf(branchRef);
		String check = textOf(checkRef);
		String account = textOf(accountRef);
		// Null check and account texts count as valid, so no red is shown until one of them has a
		// value.
		if (check == null && account == null) {
			return true;
		} else if (isDigitsOfLength(entity, 4) && isDigitsOfLength(branch, 4) && isDigitsOfLength(check, 2)
				&& isDigitsOfLength(account, 10)) {
			// The first digit covers the 8 digits of entity plus branch and the second covers the
			// 10 account digits. The check field must equal both digits joined, for example "05".
			String bankDigit = computeCheckDigit(entity + branch);
			String accountDigit = computeCheckDigit(account);
			return check.equals(bankDigit + accountDigit);
		} else {
			return false;
		}
	}

	private boolean isDigitsOfLength(String value, int length) {
		if (value == null || value.length() != length) {
			return false;
		} else {
			for (int index = 0; index < length; index++) {
				if (!Character.isDigit(value.charAt(index)))
					return false;
			}
			return true;
		}
	}

	// Weighted modulo-11 check digit, weights applied from the rightmost digit
	private String computeCheckDigit(String value) {
		int sum = 0;
		int weightIndex = 0;
		for (int index = value.length() - 1; index >= 0; index--) {
			sum += (value.charAt(index) - '0') * weights[weightIndex];
			weightIndex++;
		}
		// For account "0000000001" the sum is 1*6 = 6, so the digit is 11-6 = 5. A sum of 0 gives
		// 11, which becomes 0, and a sum with remainder 1 gives 10, which becomes 1, so the result
		// is always one character.
		int digit = 11 - sum % 11;
		if (digit > 9) {
			digit = 11 - digit;
		}
		return Integer.toString(digit);
	}
}
