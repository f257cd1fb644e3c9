package com.prideza.sdk2;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int add_device = 2131623963;
        public static int change_ip_address = 2131623972;
        public static int connect_fail = 2131623973;
        public static int connect_lost = 2131623974;
        public static int connect_printer = 2131623975;
        public static int connected = 2131623976;
        public static int connecting = 2131623977;
        public static int device_list = 2131623979;
        public static int filter = 2131623981;
        public static int gateway = 2131623982;
        public static int ip_address = 2131623983;
        public static int loading = 2131623984;
        public static int my_ip_address = 2131623985;
        public static int netmask = 2131623986;
        public static int permission_not_granted = 2131623988;
        public static int port = 2131623989;
        public static int prompt_invalid_ip = 2131623991;
        public static int prompt_invalid_ip_port = 2131623992;
        public static int search = 2131623993;
        public static int search_completed = 2131623994;
        public static int searching = 2131623996;
        public static int wifi_not_connect = 2131624001;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int psdk_bg_rect_white = 2131230832;
        public static int psdk_button_bg_oval = 2131230833;
        public static int psdk_ic_add = 2131230834;
        public static int psdk_ic_return = 2131230835;
        public static int psdk_ic_search = 2131230836;
        public static int psdk_rectangle_strock = 2131230837;
    }

    public static final class color {
        private color() {
        }

        public static int colorAccent = 2131099691;
        public static int colorPrimary = 2131099692;
        public static int colorPrimaryDark = 2131099693;
    }

    public static final class layout {
        private layout() {
        }

        public static int psdk_activity_printer_connect = 2131492928;
        public static int psdk_dialog_add_device = 2131492929;
        public static int psdk_dialog_loading = 2131492930;
        public static int psdk_dialog_set_ip = 2131492931;
        public static int psdk_widget_text_item = 2131492932;
    }

    public static final class array {
        private array() {
        }

        public static int connect_method = 2130903040;
    }

    public static final class id {
        private id() {
        }

        public static int add = 2131296315;
        public static int back = 2131296324;
        public static int btn_cancel = 2131296329;
        public static int btn_ok = 2131296330;
        public static int et_gateway = 2131296354;
        public static int et_ip = 2131296355;
        public static int et_netmask = 2131296356;
        public static int et_port = 2131296357;
        public static int img_search = 2131296376;
        public static int list_view = 2131296385;
        public static int progress = 2131296405;
        public static int progress_search = 2131296408;
        public static int sw_filter = 2131296450;
        public static int text = 2131296468;
        public static int text2 = 2131296469;
        public static int text_search = 2131296472;
        public static int tv_my_ip = 2131296485;
    }
}
