package com.ralnevan.android.ad;

import unnamed.AdErrorType;

/**
 * Encapsulates errors that occur during ad server communication or during ad
 * rendering.
 * 
 * Encapsulates error details for an error that occurs during ad server
 * communication or during ad rendering. Error details include the specific
 * error type and a short human-readable description.
 */
public class AdError {
	public enum ErrorType {
		/**
		 * Indicates that an unexpected internal error occurred inside the ad
		 * SDK.
		 */
		INTERNAL_ERROR,

		/**
		 * Indicates that an invalid ad request occurred.
		 */
		INVALID_REQUEST,

		/**
		 * Indicates that an error occurred due to a network error.
		 */
		NETWORK_ERROR,

		/**
		 * Indicates that the ad request was successful but no ad was returned
		 * due to lack of ad inventory.
		 */
		NO_FILL,

		/**
		 * Indicates that the ad server returned an error response.
		 */
		SERVER_ERROR;
	}

	/**
	 * The error type.
	 */
	private AdError.ErrorType errorType;

	/**
	 * The code of the error.
	 */
	private int code;

	/**
	 * The human-readable description of the error.
	 */
	private String description;

	public AdError(AdError.ErrorType errorType) {
		// Code 0 is used when there is no server code.
		this(errorType, 0, "");
	}

	public AdError(AdError.ErrorType errorType, Throwable excep) {
		// excep must be non-null; its message is replaced by the fixed text for the type in any
		// case.
		this(errorType, 0, excep.getMessage());
	}

	public AdError(unnamed.AdError error){
		this(mapErrorType(error.code), error.code, error.message);
	}

	/**
	 * Maps an error code to an ErrorType; codes not listed in the switch become INTERNAL_ERROR.
	 */
	private static AdError.ErrorType mapErrorType(int code) {
		AdError.ErrorType errorType = AdError.ErrorType.INTERNAL_ERROR;
		// A code matching no AdErrorType keeps the first constant, so its type follows whatever
		// the switch does for that constant.
		AdErrorType err = AdErrorType.values()[0];
		for (AdErrorType e : AdErrorType.values()) {
			if (e.code == code) {
				err = e;
				break;
			}
		}
		switch (err) {
		case BAD_REQUEST:
		case UNAUTHORIZED:
		case PERMISSION_DENIED:
		case MISSING_DATA:
		case INVALID_DATA:
		case COMMON_APIINVALID_SESSION:
		case COMMON_APIMETHOD_MISSING_ARGUMENT:
		case COMMON_APIMETHOD_INVALID_ARGUMENT:
		case COMMON_APIMETHOD_NOT_IMPLEMENTED:
		case COMMON_APIMETHOD_NOT_SUPPORTED:
			errorType = AdError.ErrorType.INVALID_REQUEST;
			break;
		case NETWORK_UNAVAILABLE:
			errorType = AdError.ErrorType.NETWORK_ERROR;
			break;
		case SERVER_DOWN:
		case SERVER_ERROR:
		case SERVER_UNEXPECTED_RESPONSE:
			errorType = AdError.ErrorType.SERVER_ERROR;
			break;
		default:
			break;
		}
		return errorType;
	}

	public AdError(AdError.ErrorType errorType, int code, String description) {
		this.errorType = errorType;
		this.code = code;
		// The switch below covers every ErrorType, so the description passed in is always replaced
		// by the fixed text for the type; only the code is kept from the caller.
		this.description = (description != null) ? description : "";

		switch (errorType) {
		case INTERNAL_ERROR:
			this.description = "Unexpected internal error.";
			break;
		case INVALID_REQUEST:
			this.description = "The request is not acceptable.";
			break;
		case NETWORK_ERROR:
			this.description = "A network error occurred.";
			break;
		case NO_FILL:
			this.description = "No ad was returned due to lack of ad inventory.";
			break;
		case SERVER_ERROR:
			this.description = "Server returned error for the request.";
			break;
		}
	}

	public AdError.ErrorType getErrorType() {
		return this.errorType;
	}

	public int getCode() {
		return this.code;
	}

	public String getDescription() {
		return this.description;
	}

	@Override
	public String toString() {
		return "Type=" + errorType.name() + ",Code=" + code + ",Description="
				+ description;
	}
}
