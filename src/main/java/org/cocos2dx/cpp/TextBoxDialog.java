/*
 * Shows a modal single-line text entry dialog for native code and reports the result back to
 * native code on the GL surface thread. showTextBoxDialog moves to the UI thread, and
 * showTextBoxDialog_internal builds and shows the dialog. The OK button and the keyboard Done
 * action store the text in userTypedText_ and then report button code 1; cancel reports 2. Only
 * one dialog reference is kept, so each new dialog overwrites textBoxDialog_.
 */
package org.cocos2dx.cpp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

public class TextBoxDialog
{
	/**
	 * Holds the text from the last OK or Done. Cancel does not clear it, so after a cancel it
	 * still holds the earlier value.
	 */
	static String userTypedText_ = "";
	/**
	 * The Done handler cancels whatever dialog this refers to, so it must be the dialog currently
	 * shown.
	 */
	static AlertDialog textBoxDialog_ = null;	
		
	private static native void nativeTextBoxDialogCallback(long callbackAddress, int buttonPressed);	
	
	/**
	 * Runs the native callback on the GL surface's thread instead of the UI thread that fires the
	 * dialog events. callbackAddress is passed through unchanged.
	 */
	public static void runNativeTextBoxDialogCallback(final long callbackAddress, final int buttonPressed)
	{
		AppActivity.glSurface_.queueEvent(new Runnable()
		{
			@Override 
			public void run()
			{
				nativeTextBoxDialogCallback(callbackAddress, buttonPressed);						
			}
		});				
	}
	
	
	static String getUserTypedText()
	{
		return userTypedText_;	
	}


	// The type param selects the keyboard input type (0-4), see showTextBoxDialog_internal.
	static void showTextBoxDialog(final String title, final String message, final String text, final String placeHolder, final String okButtonText, final String cancelButtonText, final int type, final int maxLength, final long callbackAddress)
	{			
		AppActivity.instance_.runOnUiThread(new Runnable()
		{
			@Override public void run() 
			{
				showTextBoxDialog_internal(title, message, text, placeHolder, okButtonText, cancelButtonText, type, maxLength, callbackAddress);				
			}
		});
	}


	
	// The type param selects the keyboard input type (0-4).
	static void showTextBoxDialog_internal(final String title, final String message, final String text, final String placeHolder, final String okButtonText, final String cancelButtonText, final int type, final int maxLength, final long callbackAddress)
	{
		final AlertDialog.Builder alert = new AlertDialog.Builder(AppActivity.instance_);
		alert.setTitle(title);
		if (message != null && message.length() > 0)
			alert.setMessage(message);

		final EditText input = new EditText(AppActivity.instance_);
		input.setSingleLine(true);
		input.setMaxLines(1);
		input.setLines(1);
		input.setHint(placeHolder);
		input.setText(text);
		
		// Any type outside 0-4 keeps the EditText's default input type.
		if (type == 0)
		{			
			// Plain Text
			input.setInputType(InputType.TYPE_CLASS_TEXT);	
		}
		else  
		if (type == 1)
		{
			// Decimal number, no suggestions
			input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);					
		}
		else 
		if (type == 2)
		{
			// Password
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);				
		}
		else	
		if (type == 3)
		{			
			// Number 
			input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_TEXT_VARIATION_PASSWORD);						
		}
		else	
		if (type == 4)
		{			
			// Passcode (capitals, visible, no suggestions)
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);	
		}


		
		// For type 4, also force all caps when typed manually.
		if (maxLength > 0)
		{
			// A maxLength of 0 or less sets no filters, so length is unlimited. With maxLength 6,
			// a seventh character is rejected. setFilters replaces the filter list, so type 4 must
			// put both filters in one array.
			if (type != 4)
			{
				InputFilter[] filterArray = new InputFilter[1];
				filterArray[0] = new InputFilter.LengthFilter(maxLength);
				input.setFilters(filterArray);			
			}
			else
			{
				InputFilter[] filterArray = new InputFilter[2];
				filterArray[0] = new InputFilter.LengthFilter(maxLength);
				filterArray[1] = new InputFilter.AllCaps();
				input.setFilters(filterArray);			
			}
		}
				
		
		alert.setView(input);
		
		// With cancelable off, Back and outside touches cannot close the dialog without a callback
		// being sent.
		alert.setCancelable(false);
		    	
    	
    	alert.setPositiveButton(okButtonText, new DialogInterface.OnClickListener()
		{
    		@Override 
			public void onClick(DialogInterface dialog, int whichButton)
		  	{
				Editable value = input.getText();
				userTypedText_ = value.toString();
				runNativeTextBoxDialogCallback(callbackAddress, 1);
		  	}
		});
    	  	
		  	
		// An empty cancelButtonText gives an OK-only dialog. The value must not be null, because
		// length() is called on it.
		if (cancelButtonText.length() > 0)
		{
			alert.setNegativeButton(cancelButtonText, new DialogInterface.OnClickListener()
			{
				@Override 
				public void onClick(DialogInterface dialog, int whichButton)
				{
					runNativeTextBoxDialogCallback(callbackAddress, 2);												
				}
			});	
		}		  	
		  	
				
		// Done works like OK. It stores the text, cancels the dialog without firing the button
		// listeners, and reports code 1. That report passes through the GL queue twice, because
		// runNativeTextBoxDialogCallback queues again.
		input.setOnEditorActionListener(new TextView.OnEditorActionListener() 
		{        
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
			{
				boolean handled = false;
		    	
				if(actionId == EditorInfo.IME_ACTION_DONE)  
		    	{
			 	
					Editable value = ((EditText) v).getText();
			        userTypedText_ = value.toString();
			        textBoxDialog_.cancel();
			        AppActivity.glSurface_.queueEvent(new Runnable()
					{
						@Override 
						public void run()
						{
							runNativeTextBoxDialogCallback(callbackAddress, 1);												
						}
					});					
			        handled = true;
		   		}
				// Returning false for other actions leaves them to the default editor handling.
				return handled;
		  	} 
		});
		
		// This is assigned before show(), so the Done handler can already reach the dialog.
		textBoxDialog_ = alert.create();		
		textBoxDialog_.show();
			  
	}
}
