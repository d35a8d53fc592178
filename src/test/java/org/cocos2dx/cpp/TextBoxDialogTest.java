/*
 * Shows TextBoxDialog with fixed texts and checks that the callback reports which button ended it.
 * getUserTypedText keeps only text confirmed with OK or the keyboard's Done action.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class TextBoxDialogTest extends AppTestBase {

	EditText show(String cancelText) {
		// The arguments are title, message, initial text, hint, the OK and cancel labels, two
		// numbers kept fixed here, and callback address 31.
		TextBoxDialog.showTextBoxDialog("Name", "Your name?", "Cat", "name", "OK", cancelText, 0, 10, 31L);
		return (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
	}

	@Test
	public void okKeepsTheTypedTextAndCancelDoesNot() throws Exception {
		EditText input = show("Cancel");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Name", shadowOf(dialog).getTitle());
		assertEquals("Your name?", shadowOf(dialog).getMessage());
		assertEquals("Cat", input.getText().toString());
		assertEquals("name", input.getHint());

		input.setText("Tama");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// OK reports button 1 and stores the typed text.
		assertEquals(Arrays.asList("textBox", 31L, 1), nextCall());
		assertEquals("Tama", TextBoxDialog.getUserTypedText());

		show("Cancel").setText("Mike");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Cancel reports button 2 and leaves the earlier text, Tama, in place.
		assertEquals(Arrays.asList("textBox", 31L, 2), nextCall());
		assertEquals("Tama", TextBoxDialog.getUserTypedText());
	}

	@Test
	public void doneKeepsTheTypedTextWithoutACancelButton() throws Exception {
		EditText input = show("");
		// An empty cancel label hides the negative button.
		assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

		input.setText("Kuro");
		// Done on the keyboard counts as OK: it reports button 1 and stores the text.
		input.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(Arrays.asList("textBox", 31L, 1), nextCall());
		assertEquals("Kuro", TextBoxDialog.getUserTypedText());
	}
}
