package com.ralnoro.mkt.apigw.sdk.streaming.agent.event.util;

/**
 * Defines a set of constants to communicate between the AgentInstance and the services gateway.
 */
public class DirectMarketingConstants {
	// The type of event.
	public static final String EVENT_TYPE = "type";

	// The metadata event type.
	public static final String METADATA = "metadata";

	// The segment event type.
	public static final String SEGMENT = "segment";

	/**
	 * Type values are matched without regard to case against the "type" field in the event and
	 * response classes.
	 */
	public static final String SEGMENT_UPLOAD = "segmentUpload";

	public static final String STORED_PROCESS = "storedProcess";

	public static final String CONTACTS_UPLOAD = "contactsUpload";

	/**
	 * The isExportEvent checks compare against this value.
	 */
	public static final String EXPORT = "export";

	// The unknown event type.
	public static final String UNKNOWN = "unknown";

	// The updateMetadata event type.
	public static final String UPDATE_METADATA = "updateMetadata";

	// The updateDataItems event type.
	public static final String UPDATE_DATA_ITEMS = "updateDataItems";

	// The updateSubjects event type.
	public static final String UPDATE_SUBJECTS = "updateSubjects";

	// The generateMetadata event type.
	public static final String GENERATE_METADATA = "generateMetadata";

	// The allSubjects metadata field.
	public static final String METADATA_ALL_SUBJECTS = "allSubjects";

	// The allMetadata metadata field.
	public static final String METADATA_ALL_METADATA = "allMetadata";

	// The itemId metadta field.
	public static final String METADATA_ITEM_ID = "itemId";

	// The subjectId metadata field.
	public static final String METADATA_SUBJECT_ID = "subjectId";

	// The hasMetadata metadata field.
	public static final String METADATA_HAS_METADATA = "hasMetadata";

	// The allItems metadta field.
	public static final String METADATA_ALL_ITEMS = "allItems";

	// The clearInfoMap metadata field.
	public static final String METADATA_CLEAR_INFO_MAP = "clearInfoMap";

	// The deleteInfoMap metadata field.
	public static final String METADATA_DELETE_INFO_MAP = "deleteInfoMap";

	// The rule metadata field.
	public static final String METADATA_RULE = "rule";

	// The dateType metadata field.
	public static final String METADATA_DATE_TYPE = "dateType";

	// The rawTodayValue metadata field.
	public static final String METADATA_RAW_TODAY_VALUE = "rawTodayValue";

	// The genMethod metadata generation field.
	public static final String METAGEN_GEN_METHOD = "genMethod";

	// The charMethod metadata generation field.
	public static final String METAGEN_CHAR_METHOD = "charMethod";

	// The numMethod metadata generatin field.
	public static final String METAGEN_NUM_METHOD = "numMethod";

	// The histMethod metadata generation field.
	public static final String METAGEN_HIST_METHOD = "histMethod";

	// The dateHistMethod metadata generation field.
	public static final String METAGEN_DATE_HIST_METHOD = "dateHistMethod";

	// The itemIds metadata generation field.
	public static final String METAGEN_DATA_ITEMS = "itemIds";

	// The tableNames metadata generation field.
	public static final String METAGEN_TABLE_NAMES = "tableNames";

	// The maMetaLib metadata generation field.
	public static final String METAGEN_METALIB = "maMetaLib";

	// The maxConcurrent metadata generation field.
	public static final String METAGEN_MAX_CONCURRENT = "maxConcurrent";

	// The univariate metadata generation field.
	public static final String METAGEN_UNIVARIATE = "univariate";

	// The clearCache metadata generation field.
	public static final String METAGEN_CLEAR_CACHE = "clearCache";

	// The rangeFields storedProcess field.
	public static final String STORED_PROCESS_RANGES = "rangeFields";

	// The listFields storedProcess field.
	public static final String STORED_PROCESS_LISTS = "listFields";

	// The allFields storedProcess field.
	public static final String STORED_PROCESS_ALL = "allFields";

	// The uploadMetadataEvent field.
	public static final String UPLOAD_METADATA_EVENT = "uploadMetadataEvent";

	// The dataItems field.
	public static final String DATA_ITEMS = "dataItems";
	
	// The dataItemsMetadata field.
	public static final String DATA_ITEMS_METADATA = "dataItemsMetadata";

	// The metadataRequestId field.
	public static final String METADATA_REQUEST_ID = "metadataRequestId";

	// The dataItemsSubjects field.
	public static final String DATA_ITEMS_SUBJECTS = "dataItemsSubjects";

	// The uploadStoredProcessEvent field.
	public static final String UPLOAD_STORED_PROCESS_EVENT = "uploadStoredProcessEvent";

	// The storedProcesses field.
	public static final String STORED_PROCESSES = "storedProcesses";

	// The storedProcessRequestId field.
	public static final String STORED_PROCESS_REQUEST_ID = "storedProcessRequestId";

	// The metadataResponse field.
	public static final String METADATA_RESPONSE = "metadataResponse";
	
	/**
	 * Response payload key used in the same way as the metadata and subjects response keys.
	 */
	public static final String DATA_ITEMS_RESPONSE = "dataItemsResponse";
	
	public static final String SUBJECTS_RESPONSE = "subjectsResponse";

	public static final String STORED_PROCESS_RESPONSE = "storedProcessResponse";

	/**
	 * The response message and level keys pair with the message and level fields of
	 * DirectMarketingResponse.
	 */
	public static final String RESPONSE_MESSAGE = "message";

	public static final String RESPONSE_LEVEL = "level";

	/**
	 * The tenant and task id keys label the request or job a message belongs to.
	 */
	public static final String TENANT_ID = "tenantId";
	
	
	public static final String TASK_ID = "taskId";
	
	/**
	 * Payload key for the segment data carried with segment work.
	 */
	public static final String SEGMENT_DATA = "segmentData";

	
	// Key to get information map url from agent properties

		public static final String DIRECT_MARKETING_INFORMATION_MAP_URL = "direct.marketing.informationMapURL";

		// Key to get service url from agent properties

		public static final String DIRECT_MARKETING_SERVICE_URL = "direct.marketing.url";

		// Key to get userId from agent properties

		public static final String DIRECT_MARKETING_SERVICE_USERID = "direct.marketing.userid";

		// Key to get password from agent properties

		public static final String DIRECT_MARKETING_SERVICE_PASSWORD = "direct.marketing.password";

}
