package app.common.core;

import com.zenlara.nyx.R;

/**
 * The view ids of the app's layouts, under the names the activities look them up by.
 */
public final class ViewIds {
    public static final int drawer_layout = R.id.drawer_layout;
    public static final int toolbar = R.id.toolbar;
    public static final int nav_view = R.id.nav_view;
    public static final int main_layout = R.id.main_layout;
    public static final int status_image = R.id.status_image;
    public static final int label_status = R.id.label_status;
    public static final int sub_status = R.id.sub_status;
    public static final int loading_spinner = R.id.loading_spinner;
    public static final int button_retry = R.id.button_retry;
    public static final int button_intent = R.id.button_intent;
    public static final int text_long_range = R.id.text_long_range;
    public static final int EDIT_DEVICE_NO = R.id.edit_device_no;
    public static final int EDIT_USER_NO = R.id.edit_user_no;
    public static final int EDIT_USER_KEY = R.id.edit_user_key;
    public static final int SPINNER_FORMAT = R.id.spinner_format;

    private ViewIds() {
    }
}
