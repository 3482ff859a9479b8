package com.ixlalor.jam.mobile.android.rest;

public final class R {
    public static final class drawable {
        public static final int icon = 2130837701;
        public static final int ic_stat_download = 2130837692;
        public static final int ic_stat_upload = 2130837693;
    }
    public static final class id {
        public static final int btnCancel = 2131165328;
        public static final int txtViewQueueSize = 2131165369;
        public static final int txtViewCurrent = 2131165370;
        public static final int progressTransfert = 2131165371;
        public static final int imgIcon = 2131165267;
        public static final int txtViewSize = 2131165297;
        public static final int leftPanel = 2131165363;
        public static final int status_icon = 2131165364;
        public static final int pourcentProgress = 2131165365;
        public static final int status_text = 2131165366;
        public static final int size_progress = 2131165368;
        public static final int status_progress = 2131165367;
    }
    public static final class layout {
        public static final int notification_transfert_progress_v2 = 2130903093;
        public static final int notification_transfert_progress = 2130903092;
    }
    public static final class string {
        public static final int NO_INTERNET_ACCESS = 2131492886;
        public static final int DOWNLOADING_OF = 2131492899;
        public static final int BAD_WORKSPACE = 2131492885;
        public static final int MONTHS = 2131492944;
        public static final int BYTES = 2131492927;
        public static final int WEEKS = 2131492942;
        public static final int BYTE = 2131492928;
        public static final int DOWNLOAD_CANCELED = 2131492909;
        public static final int MINUTES = 2131492936;
        public static final int UPLOADED = 2131492949;
        public static final int DOWNLOADING = 2131492898;
        public static final int NO_ITEM_SELECTED = 2131492887;
        public static final int IS_MY_FOLDER_SPECIAL = 2131492879;
        public static final int DAYS = 2131492940;
        public static final int TRANSFERT_CANCELED_NOT_LOGGED = 2131492918;
        public static final int STATUS_CLOSED = 2131492921;
        public static final int DEFAULT_ROOT_NAME = 2131492932;
        public static final int DOWNLOAD_FAILED = 2131492903;
        public static final int WEEK = 2131492941;
        public static final int UPLOAD_WITH_SUCCESS = 2131492914;
        public static final int OUTBOX = 2131492934;
        public static final int HOUR = 2131492937;
        public static final int HOURS = 2131492938;
        public static final int SERVER_URL = 2131492875;
        public static final int KBYTE = 2131492929;
        public static final int MINUTE = 2131492935;
        public static final int STATUS_PENDING = 2131492922;
        public static final int DAY = 2131492939;
        public static final int STATUS_INTERNAL = 2131492923;
        public static final int IS_PROFILE_READ_ONLY = 2131492880;
        public static final int YEARS = 2131492946;
        public static final int IS_PACK_FNAC = 2131492882;
        public static final int SESSION_EXPIRED = 2131492889;
        public static final int TRANSFER_CANCELED = 2131492895;
        public static final int UPLOADING_OF = 2131492912;
        public static final int DOWNLOAD_FINISHED = 2131492901;
        public static final int HAS_BEEN_CANCELED = 2131492908;
        public static final int DEBUG_SERVER_URL = 2131492876;
        public static final int HAS_FAILED = 2131492907;
        public static final int X_WAITING = 2131492950;
        public static final int UPLOAD_FAILED = 2131492915;
        public static final int FILE_SUCCESSFULLY_UPLOADED = 2131492894;
        public static final int MBYTE = 2131492930;
        public static final int ERROR = 2131492891;
        public static final int PENDING = 2131492900;
        public static final int WRONG_LOGIN_PASSWORD = 2131492884;
        public static final int FAVORITES = 2131492933;
        public static final int GBYTE = 2131492931;
        public static final int UNLIMITED = 2131492947;
        public static final int MONTH = 2131492943;
        public static final int ACCOUNT_SUSPENDED = 2131492892;
        public static final int DOWNLOAD_OF = 2131492906;
        public static final int app_name = 2131492874;
        public static final int SEARCH_HISTORY_AUTHORITY = 2131492878;
        public static final int INTENT_PREFIX = 2131492877;
        public static final int PERMISSION_DENIED = 2131492888;
        public static final int UPLOAD_OF = 2131492916;
        public static final int RUNNING_TRANSFERT = 2131492897;
        public static final int UPLOADING = 2131492911;
        public static final int YEAR = 2131492945;
        public static final int DOWNLOAD_WITH_SUCCESS = 2131492902;
        public static final int HAVE_MY_SYNCS_FOLDER = 2131492881;
        public static final int DOWNLOAD_FAILURE = 2131492904;
        public static final int DOWNLOADED = 2131492948;
        public static final int UPLOAD_CANCELED = 2131492917;
        public static final int UPLOAD_FAILURE = 2131492905;
        public static final int NOT_ENOUGH_SPACE = 2131492893;
        public static final int FORCE_SSL = 2131492883;
        public static final int STATUS_OPENED = 2131492919;
        public static final int UNAVAILABLE_FILE = 2131492896;
        public static final int UPLOAD_FINISHED = 2131492913;
        public static final int TRANSFERS_CANCELED = 2131492910;
        public static final int CONTACT = 2131492924;
        public static final int EXTERN_CONTACT = 2131492925;
        public static final int PUBLIC_CONTACT = 2131492926;
        public static final int NETWORK_ISSUE = 2131492890;
        public static final int STATUS_SUSPENDED = 2131492920;
    }
}
