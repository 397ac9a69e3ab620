/*
 * Subclasses get one reusable progress dialog and one current message dialog, which is held in the
 * dialog field. Every show helper is built by calling newDialog, then setDialogText and
 * setDialogButton for each view, and then openDialog. newDialog first closes whatever dialog is
 * open, so at most one of these dialogs is shown at a time. Each subclass decides, in
 * onDialogDismiss, what a button's tag does. Two helpers add InputFilters to EditText fields, one
 * removing spaces and one limiting decimals.
 */
package com.example.mew.base

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.InputFilter
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.example.mew.R
import com.google.zxing.BarcodeFormat
import com.google.zxing.WriterException
import com.journeyapps.barcodescanner.BarcodeEncoder

/**
 * Base of the app's screens: the progress indicator, the shared dialogs and a few input helpers.
 * Every dialog button closes its dialog and then hands its tag to onDialogDismiss; a button whose
 * text is empty is hidden.
 */
abstract class BaseActivity : AppCompatActivity() {

    /**
     * The field holds the most recent dialog; newDialog replaces it, and hideDialog checks that it
     * was initialized before use.
     */
    lateinit var dialog: Dialog
    /**
     * The progress dialog is created on the first showProgress and reused after that; it stays
     * null until then.
     */
    private var progressDialog: Dialog? = null

    /**
     * context returns the activity itself.
     */
    val context: Context
        get() = this

    /**
     * Called with the tag of the pressed button; the buttons set up in this class always pass ""
     * as input_data.
     */
    abstract fun onDialogDismiss(requestTag: String, input_data: String)

    fun showProgress() {
        // The progress dialog is not cancelable, so back cannot close it while a request is
        // running; only hideProgress closes it.
        if (progressDialog == null) {
            progressDialog = Dialog(this, R.style.DialogTheme)
            progressDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            progressDialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            progressDialog!!.setContentView(R.layout.dialog_progress)
            progressDialog!!.setCancelable(false)
        }
        try {
            // show can throw when the activity's window is already gone; the exception is printed
            // and the screen carries on.
            progressDialog!!.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun hideProgress() {
        try {
            // Nothing happens if showProgress has never run, because the field is still null.
            progressDialog?.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun hideDialog() {
        // The check lets hideDialog run before any dialog has been created.
        if (::dialog.isInitialized) {
            dialog.dismiss()
        }
    }

    /**
     * A null or empty title, message or button text hides that view. For example, ("", "tag_x",
     * true, "", "msg", "", "Okay") shows only the message and an Okay button that reports "tag_x".
     */
    fun showDialog_main(negative_tag: String, positive_tag: String, cancelable: Boolean, title: String?,
                        message: String?, negative_text: String?, positive_text: String?) {
        newDialog(R.layout.dialog_main, cancelable)
        setDialogText(R.id.dialog_title, title)
        setDialogText(R.id.dialog_message, message)
        setDialogButton(R.id.dialog_button_negative, negative_text, negative_tag)
        setDialogButton(R.id.dialog_button_positive, positive_text, positive_tag)
        openDialog()
    }

    /**
     * Shows the same dialog as showDialog_main, with the same arguments.
     */
    fun showDialog_main2(negative_tag: String, positive_tag: String, cancelable: Boolean, title: String?,
                         message: String?, negative_text: String?, positive_text: String?) {
        showDialog_main(negative_tag, positive_tag, cancelable, title, message, negative_text, positive_text)
    }

    fun show_login_error_dialog(tag: String, message: String?, button_text: String?, cancelable: Boolean) {
        // The result is a one-button dialog with no title; the negative button is hidden by its
        // empty text.
        showDialog_main("", tag, cancelable, "", message, "", button_text)
    }

    fun show_confirm_delete_dialog(proceed_tag: String, cancel_tag: String) {
        // The cancel tag goes to the negative button and the proceed tag to the positive one; the
        // parameter order is the reverse of showDialog_main.
        showDialog_main(cancel_tag, proceed_tag, true, "Delete account",
            "Are you sure you want to delete your account?", "Cancel", "Proceed")
    }

    fun showDialog_verified(message: String?) {
        // The tag is empty, so Okay only closes the dialog, as far as this class is concerned.
        show_icon_message(R.drawable.ic_check, "Verified", message, "", "Okay", true)
    }

    fun show_Dialog_addedTocart() {
        // Both button texts are empty, so both buttons are hidden and the dialog can only be
        // dismissed by cancelling it.
        show_icon_message(R.drawable.ic_check, "Added to cart", "", "", "", true)
    }

    // The check icon is shown only for the status "success".
    fun show_icon_dialog(tag: String, message: String?, status: String?, cancelable: Boolean) {
        // Any other status, including null, gives icon 0, which hides the image.
        show_icon_message(if (status == "success") R.drawable.ic_check else 0, "", message, tag, "Okay", cancelable)
    }

    fun show_icon_dialog_approved(tag: String, message: String?) {
        // The dialog is not cancelable, so Okay is the only way to close it and report the tag.
        show_icon_message(R.drawable.ic_congratulation, "", message, tag, "Okay", false)
    }

    fun show_twoFA_enabled_dialog(tag: String, message: String?, cancelable: Boolean) {
        show_icon_message(R.drawable.ic_check, "", message, tag, "Okay", cancelable)
    }

    // Shows the Google Authenticator key so that it can be entered in the authenticator app.
    fun show_twoFA_googleCode_dialog(tag: String, cancelable: Boolean, code: String?) {
        // With icon 0 there is no image, and the key is shown as the message text.
        show_icon_message(0, "Google Authenticator key", code, tag, "Continue", cancelable)
    }

    // Camera and gallery buttons hand their tags to onDialogDismiss; go back only closes the
    // dialog.
    fun show_Dialog_take_or_select_photo(gallery_tag: String, camera_tag: String, show_goback_button: Boolean) {
        newDialog(R.layout.dialog_take_or_select_photo, true)
        setDialogButton(R.id.dialog_button_take_photo, "Take a photo", camera_tag)
        setDialogButton(R.id.dialog_button_choose_gallery, "Choose from gallery", gallery_tag)
        val goBack = dialog.findViewById<TextView>(R.id.dialog_button_go_back)
        goBack.visibility = if (show_goback_button) View.VISIBLE else View.GONE
        // Go back only closes the dialog; it does not call onDialogDismiss.
        goBack.setOnClickListener { hideDialog() }
        openDialog()
    }

    // Shows the referral code as an 800x800 QR code; back closes it, touches outside do not.
    fun show_qrcode_dialog(referral_code: String) {
        newDialog(R.layout.dialog_qrcode, true)
        dialog.setCanceledOnTouchOutside(false)
        try {
            // If encoding fails, the image stays empty but the dialog still opens.
            val bitmap = BarcodeEncoder().encodeBitmap(referral_code, BarcodeFormat.QR_CODE, 800, 800)
            dialog.findViewById<ImageView>(R.id.qr_code_big).setImageBitmap(bitmap)
        } catch (e: WriterException) {
            e.printStackTrace()
        }
        openDialog()
    }

    // Spaces typed or pasted into the field are dropped.
    fun EditTextRemoveSpace(editText: EditText) {
        // The filter is added to the existing filters rather than replacing them, so limits such
        // as a max length keep working. Returning null accepts the input as typed; "a b" becomes
        // "ab".
        editText.filters = editText.filters + InputFilter { source, start, end, _, _, _ ->
            val text = source.subSequence(start, end).toString()
            if (text.contains(" ")) text.replace(" ", "") else null
        }
    }

    // Digits that would go past six places after the decimal point are cut from the input.
    fun EditText_limit_six_decimal(editText: EditText) {
        // For example, with "1.12345" in the field and "67" typed at the end, result is
        // "1.1234567" and excess is 1, so only "6" is kept. Text with no "." gives excess -6, so
        // it is accepted. Inserting "9" right after the point in "1.123456" gives an excess of 1
        // against a one-character source, so maxOf yields an empty string and the keystroke is
        // dropped.
        editText.filters = editText.filters + InputFilter { source, start, end, dest, dstart, dend ->
            val result = dest.toString().replaceRange(dstart, dend, source.subSequence(start, end))
            val excess = result.substringAfter(".", "").length - 6
            if (excess > 0) source.subSequence(start, maxOf(start, end - excess)) else null
        }
    }

    private fun show_icon_message(icon: Int, title: String?, message: String?, tag: String,
                                  button_text: String?, cancelable: Boolean) {
        newDialog(R.layout.dialog_main, cancelable)
        val image = dialog.findViewById<ImageView>(R.id.dialog_icon)
        // With resource 0 the image is cleared, and the next line hides it.
        image.setImageResource(icon)
        image.visibility = if (icon == 0) View.GONE else View.VISIBLE
        setDialogText(R.id.dialog_title, title)
        setDialogText(R.id.dialog_message, message)
        // The negative button gets empty text and tag, so it is hidden.
        setDialogButton(R.id.dialog_button_negative, "", "")
        setDialogButton(R.id.dialog_button_positive, button_text, tag)
        openDialog()
    }

    // A dialog still open is closed before the new one takes its place.
    private fun newDialog(layout: Int, cancelable: Boolean) {
        // The old dialog is dismissed while the field still points to it; once the field is
        // replaced, that dialog could no longer be closed from here.
        hideDialog()
        dialog = Dialog(this, R.style.DialogTheme)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setContentView(layout)
        dialog.setCancelable(cancelable)
    }

    private fun setDialogText(id: Int, text: String?) {
        val view = dialog.findViewById<TextView>(id)
        view.text = text
        view.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    private fun setDialogButton(id: Int, text: String?, tag: String) {
        setDialogText(id, text)
        // The listener captures this dialog rather than reading the field later, so it closes its
        // own dialog even if a newer one has replaced the field.
        val shown = dialog
        shown.findViewById<TextView>(id).setOnClickListener {
            // The dialog is already dismissed when onDialogDismiss runs, so a handler can open a
            // new dialog straight away.
            shown.dismiss()
            onDialogDismiss(tag, "")
        }
    }

    private fun openDialog() {
        try {
            // A failed show is printed and otherwise ignored.
            dialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
