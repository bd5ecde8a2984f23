package org.welnofen.lib.propeller;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

/**
 * The dialog the SDK activity shows for a social invite or share the game does not post itself: it previews
 * the post and, on Post, hands it to the device's share targets.
 * <p>
 * This is a non-public class intended for internal SDK use only.
 *
 */
class PropellerSDKSocialPostDialog extends AlertDialog {

	/**
	 * @param context
	 *            the SDK activity
	 * @param socialAction
	 *            INVITE or SHARE
	 * @param subject
	 *            the post subject
	 * @param longMessage
	 *            the post text
	 * @param shortMessage
	 *            the post preview, the post text when there is no long message
	 * @param linkUrl
	 *            the link appended to the post
	 */
	public PropellerSDKSocialPostDialog(Context context, PropellerSDKSocialAction socialAction,
			final String subject, String longMessage, String shortMessage, String linkUrl) {
		super(context);

		final String title = (socialAction == PropellerSDKSocialAction.INVITE ? "Invite" : "Share");
		// The posted text prefers the long message and falls back to the short one.
		final String text = join(TextUtils.isEmpty(longMessage) ? shortMessage : longMessage, linkUrl);

		// With no subject, the title is "Invite" or "Share".
		setTitle(TextUtils.isEmpty(subject) ? title : subject);
		// The preview prefers the short message and falls back to the long one.
		setMessage(join(TextUtils.isEmpty(shortMessage) ? longMessage : shortMessage, linkUrl));
		setCancelable(true);

		setButton(BUTTON_POSITIVE, "Post", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_SUBJECT, subject);
				intent.putExtra(Intent.EXTRA_TEXT, text);
				// The chooser is titled "Invite" or "Share". The subject extra may be null or
				// empty.
				getContext().startActivity(Intent.createChooser(intent, title));
			}
		});

		// With no listener, Cancel only dismisses the dialog.
		setButton(BUTTON_NEGATIVE, "Cancel", (DialogInterface.OnClickListener)null);
	}

	/**
	 * For example, "Hi" and "L" give "Hi\nL". An empty link returns the message as is, even if it
	 * is empty or null.
	 */
	private static String join(String message, String linkUrl) {
		if (TextUtils.isEmpty(linkUrl)) {
			return message;
		}
		else if (TextUtils.isEmpty(message)) {
			return linkUrl;
		}

		return message + "\n" + linkUrl;
	}
}
