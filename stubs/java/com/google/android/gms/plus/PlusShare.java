/*
 * Stand-in for Google+ services' share builder (play-services-plus, served only from Google's Maven repository):
 * builds the ACTION_SEND intent the Google+ app handles, with an interactive-post deep link.
 */
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public final class PlusShare {

	public static class Builder {
		private final Intent mIntent = new Intent(Intent.ACTION_SEND).setPackage("com.google.android.apps.plus");

		public Builder(Activity launchingActivity) {
		}

		public Builder setText(CharSequence text) {
			mIntent.putExtra(Intent.EXTRA_TEXT, text);
			return this;
		}

		public Builder setType(String mimeType) {
			mIntent.setType(mimeType);
			return this;
		}

		public Builder setContentDeepLinkId(String deepLinkId, String title, String description, Uri thumbnailUri) {
			Bundle metadata = new Bundle();
			metadata.putString("title", title);
			metadata.putString("description", description);
			metadata.putString("thumbnailUrl", thumbnailUri == null ? null : thumbnailUri.toString());
			mIntent.putExtra("com.google.android.apps.plus.CONTENT_DEEP_LINK_ID", deepLinkId);
			mIntent.putExtra("com.google.android.apps.plus.CONTENT_DEEP_LINK_METADATA", metadata);
			return this;
		}

		public Intent getIntent() {
			return mIntent;
		}
	}
}
