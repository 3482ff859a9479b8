package com.ixlalor.jam.mobile.android.rest.common;

/**
 * Exception class used to notify that an operation has been canceled locally.
 */
public class OperationCanceled extends RuntimeException {

	private static final long serialVersionUID = -8482989291365634374L;

	/**
	 * Unchecked, so a cancellation can unwind through methods that declare no throws clause.
	 */
	public OperationCanceled() {
	}

	public OperationCanceled(String detailMessage) {
		super(detailMessage);
	}

	public OperationCanceled(Throwable throwable) {
		super(throwable);
	}

	public OperationCanceled(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
