package com.ixlalor.jam.mobile.android.rest.net;

/**
 * Helper class holding the extra keys used with operation intents.
 * 
 */
public class OperationHelper {
    /** extra key in operation started intent : the operation Id */
    public static final String EXTRA_STARTED_OPERATION_ID = "OPERATION_ID";

    /**
     * extra key in operation result intent. Status is true if the operation was
     * successfully executed, else it is false.
     */
    public static final String EXTRA_OPERATION_RESULT_CODE = "OPERATION_RESULT_CODE";
    /**
     * extra key in operation result intent which contain the error code of the
     * operation.
     * Error code are described in {@link OperationException}
     */
    public static final String EXTRA_OPERATION_ERROR_CODE = "OPERATION_ERROR_CODE";
    /**
     * extra key in operation result intent which contain the result of the
     * operation if the result are {@link Serializable}
     */
    public static final String EXTRA_OPERATION_RESULT = "OPERATION_RESULT";
    /**
     * Flag in operation result intent which specifies whether the response
     * comes from a cache.
     */
    public static final String EXTRA_FLAG_FROM_CACHE = "FLAG_FROM_CACHE";

    /**
     * Result of the progress of an operation.
     */
    public static final String EXTRA_PROGRESS_RESULT = "PROGRESS_RESULT";
    
    /**
     * extra key containing the operation to start.
     */
    public static final String EXTRA_REST_OPERATION = "REST_OPERATION";
    /**
     * extra key used to specify the intent to get the operation progress.
     */
    public static final String EXTRA_PROGRESS_PENDING_INTENT = "PENDING_INTENT";
    /** extra key used to specify the intent to get the result of the operation */
    public static final String EXTRA_RESULT_ACTION = "RESULT_ACTION";
    /**
     * extra key used to specify the id of the operation to cancel.
     */
    public static final String EXTRA_OPERATION_ID_TO_CANCEL = "OPERATION_ID_TO_CANCEL";
    /**
     * extra key for the action broadcast once the operation has been started.
     * This intent has 2 extras :
     * <ul>
     * <li>
     * {@link #EXTRA_STARTED_OPERATION_ID} : Contains the id of the started
     * operation </li>
     * <li>{@link #EXTRA_OPERATION_RESULT_CODE} : True.</li>
     * </ul>
     */
    public static final String EXTRA_OPERATION_STARTED_ACTION = "OPERATION_STARTED_ACTION";

    /**
     * extra key used to cancel transfers
     */
    public static final String EXTRA_CANCEL_TRANSFERS = "CANCEL_TRANSFERS";

}
