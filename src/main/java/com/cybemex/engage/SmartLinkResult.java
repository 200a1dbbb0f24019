/*
 * Outcome of handling a smart link: an error kind, a message and a URI, fixed at construction and
 * exposed through getters.
 */
package com.cybemex.engage;

import android.net.Uri;

public class SmartLinkResult {
	private ErrorType type;
	private String message;
	private Uri uri;

	public SmartLinkResult(ErrorType type, String message, Uri uri) {
		this.type = type;
		this.message = message;
		this.uri = uri;
	}

	public ErrorType getType() {
		return type;
	}

	public String getMessage() {
		return message;
	}

	public Uri getUri() {
		return uri;
	}

	public enum ErrorType {
		APP_NOT_UPDATED("AppNotUpdated"),
		INCOMPATIBLE_VERSION("IncompatibleVersion"),
		NO_CONNECTION("NoConnection"),
		NETWORK_ERROR("NetworkError"),
		SERVER_ERROR("ServerError"),
		PROMPT_TO_UPDATE_FAILED("PromptToUpdateFailed"),
		REDIRECTED_TO_WEB("RedirectedToWeb"),
		MISSING_SMARTLINK("MissingSmartLink"),
		NONE("None");
		private String label;

		ErrorType(String label) {
			this.label = label;
		}

		/**
		 * Returns the readable label, so an ErrorType that is printed or concatenated shows, for
		 * example, "NoConnection" rather than the constant name.
		 */
		@Override
		public final String toString() {
			return this.label;
		}
	}
}
