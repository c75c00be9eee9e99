package com.jalrano.m0;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int payText = 0x7f03033e;

        private attr() {
        }
    }

    public static final class color {
        public static int ecny_red = 0x7f050059;
        public static int msg_delivered_green = 0x7f050299;
        public static int pay_divider = 0x7f0502d3;
        public static int pay_error_red = 0x7f0502d4;
        public static int pay_green = 0x7f0502d5;
        public static int pay_green_disabled = 0x7f0502d6;
        public static int pay_green_pressed = 0x7f0502d7;
        public static int pay_receipt_bg = 0x7f0502d8;
        public static int pay_text_primary = 0x7f0502d9;
        public static int pay_text_secondary = 0x7f0502da;
        public static int vaid_brand_orange = 0x7f0502f1;
        public static int vaid_launcher_bg = 0x7f0502f2;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_avatar_square = 0x7f070079;
        public static int bg_credit_banner = 0x7f07007a;
        public static int bg_ecny_icon = 0x7f07007b;
        public static int bg_msg_incoming = 0x7f07007c;
        public static int bg_msg_outgoing = 0x7f07007d;
        public static int bg_pay_button = 0x7f07007e;
        public static int bg_pay_button_gray = 0x7f07007f;
        public static int bg_pay_receipt = 0x7f070080;
        public static int bg_pay_sheet = 0x7f070081;
        public static int bg_pay_square = 0x7f070082;
        public static int bg_receipt_bubble = 0x7f070083;
        public static int bg_receipt_icon_circle = 0x7f070084;
        public static int bg_search_bar = 0x7f070085;
        public static int bg_shop_post = 0x7f070086;
        public static int bg_transfer_bubble = 0x7f070087;
        public static int ic_launcher_fg = 0x7f07009f;
        public static int ic_me_channels = 0x7f0700a3;
        public static int ic_me_contacts = 0x7f0700a4;
        public static int ic_me_discover = 0x7f0700a5;
        public static int ic_me_favorites = 0x7f0700a6;
        public static int ic_me_moments = 0x7f0700a7;
        public static int ic_me_person = 0x7f0700a8;
        public static int ic_me_qr = 0x7f0700a9;
        public static int ic_me_service = 0x7f0700aa;
        public static int ic_me_shop = 0x7f0700ab;
        public static int ic_me_stickers = 0x7f0700ac;
        public static int ic_vaid_logo = 0x7f0700b2;

        private drawable() {
        }
    }

    public static final class id {
        public static int amountText = 0x7f080048;
        public static int avatarImage = 0x7f080053;
        public static int avatarInitial = 0x7f080054;
        public static int backButton = 0x7f080055;
        public static int base_fee_input = 0x7f080057;
        public static int base_km_input = 0x7f080058;
        public static int billing_mode_group = 0x7f08005c;
        public static int cardDescText = 0x7f080062;
        public static int cardImageBlock = 0x7f080063;
        public static int cardMetaText = 0x7f080064;
        public static int cardOrderButton = 0x7f080065;
        public static int cardPriceText = 0x7f080066;
        public static int cardSecondPriceText = 0x7f080067;
        public static int cardShopNameText = 0x7f080068;
        public static int cardTitleText = 0x7f080069;
        public static int chatImageView = 0x7f080071;
        public static int chatRoot = 0x7f080072;
        public static int checkmarkView = 0x7f080075;
        public static int checkout_sheet = 0x7f080076;
        public static int closeButton = 0x7f08007d;
        public static int composeButton = 0x7f08007f;
        public static int confirmButton = 0x7f080082;
        public static int contactInfoEntry = 0x7f080085;
        public static int creditBanner = 0x7f08008e;
        public static int current_rule_text = 0x7f08008f;
        public static int deliveryStatus = 0x7f080098;
        public static int delivery_fee_text = 0x7f080099;
        public static int distance_text = 0x7f0800a7;
        public static int drag_hint_text = 0x7f0800ae;
        public static int ecnyRadio = 0x7f0800b3;
        public static int emojiButton = 0x7f0800b9;
        public static int errorText = 0x7f0800be;
        public static int error_text = 0x7f0800bf;
        public static int feeHintText = 0x7f0800c4;
        public static int goods_fee_text = 0x7f0800d7;
        public static int homeEmptyText = 0x7f0800e3;
        public static int homePlusButton = 0x7f0800e4;
        public static int homeRoot = 0x7f0800e5;
        public static int homeSearchBar = 0x7f0800e6;
        public static int homeTitleText = 0x7f0800e7;
        public static int imageBubble = 0x7f0800ef;
        public static int imageTimeText = 0x7f0800f0;
        public static int lifeAuthorText = 0x7f080100;
        public static int lifeContentText = 0x7f080101;
        public static int map_container = 0x7f080108;
        public static int max_radius_input = 0x7f080121;
        public static int messageInput = 0x7f080123;
        public static int messageText = 0x7f080124;
        public static int messagesRecyclerView = 0x7f080125;
        public static int mode_linear = 0x7f080128;
        public static int mode_stepped = 0x7f080129;
        public static int momentsRecyclerView = 0x7f08012a;
        public static int orderAcceptButton = 0x7f080168;
        public static int orderActionRow = 0x7f080169;
        public static int orderAmountText = 0x7f08016a;
        public static int orderBubble = 0x7f08016b;
        public static int orderFromShopButton = 0x7f08016c;
        public static int orderNoteText = 0x7f08016d;
        public static int orderRejectButton = 0x7f08016e;
        public static int orderTimeText = 0x7f08016f;
        public static int orderTitleText = 0x7f080170;
        public static int out_of_range_text = 0x7f080171;
        public static int panelAlbum = 0x7f080175;
        public static int panelCamera = 0x7f080176;
        public static int panelLocation = 0x7f080177;
        public static int panelRedPacket = 0x7f080178;
        public static int panelShopOrder = 0x7f080179;
        public static int panelTransfer = 0x7f08017a;
        public static int payPanel = 0x7f080183;
        public static int pay_button = 0x7f080184;
        public static int payeeCloseButton = 0x7f080185;
        public static int payeeDisclaimerText = 0x7f080186;
        public static int payeeDoneButton = 0x7f080187;
        public static int payeeFeeValue = 0x7f080188;
        public static int payeeNetAmountText = 0x7f080189;
        public static int payeeSellerValue = 0x7f08018a;
        public static int payeeTimeText = 0x7f08018b;
        public static int payeeTotalValue = 0x7f08018c;
        public static int peerAvatar = 0x7f08018e;
        public static int peerNameText = 0x7f08018f;
        public static int per_km_fee_input = 0x7f080190;
        public static int plusButton = 0x7f080193;
        public static int publishButton = 0x7f08019a;
        public static int receiptAmountText = 0x7f08019d;
        public static int receiptBubble = 0x7f08019e;
        public static int receiptIcon = 0x7f08019f;
        public static int receiptShieldIcon = 0x7f0801a0;
        public static int receiptSummaryText = 0x7f0801a1;
        public static int receiptTimeText = 0x7f0801a2;
        public static int resultRecycler = 0x7f0801a5;
        public static int save_button = 0x7f0801ad;
        public static int searchButton = 0x7f0801b8;
        public static int searchInput = 0x7f0801b9;
        public static int searchStatusText = 0x7f0801ba;
        public static int secureChannelHint = 0x7f0801c5;
        public static int selfAvatar = 0x7f0801c9;
        public static int sellerNameText = 0x7f0801ca;
        public static int sendButton = 0x7f0801cb;
        public static int sessionAvatar = 0x7f0801cc;
        public static int sessionNameText = 0x7f0801cd;
        public static int sessionPreviewText = 0x7f0801ce;
        public static int sessionRecycler = 0x7f0801cf;
        public static int sessionTimeText = 0x7f0801d0;
        public static int shopAuthorText = 0x7f0801d1;
        public static int shopContentText = 0x7f0801d2;
        public static int shopCreditText = 0x7f0801d3;
        public static int shopHomeRoot = 0x7f0801d4;
        public static int shopItemsRecycler = 0x7f0801d5;
        public static int shopNameText = 0x7f0801d6;
        public static int shopOrderButton = 0x7f0801d7;
        public static int shopRefText = 0x7f0801d8;
        public static int shopSearchRoot = 0x7f0801d9;
        public static int shopStatusText = 0x7f0801da;
        public static int successPanel = 0x7f0801fb;
        public static int tabContacts = 0x7f0801fc;
        public static int tabDiscover = 0x7f0801fd;
        public static int tabHome = 0x7f0801fe;
        public static int tabMe = 0x7f0801ff;
        public static int total_price_text = 0x7f080225;
        public static int transferAmountText = 0x7f080227;
        public static int transferBubble = 0x7f080228;
        public static int transferTimeText = 0x7f080229;
        public static int transferTitleText = 0x7f08022a;
        public static int voiceButton = 0x7f08023f;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_chat = 0x7f0b001c;
        public static int activity_home = 0x7f0b001d;
        public static int activity_moments = 0x7f0b001e;
        public static int activity_shop_home = 0x7f0b001f;
        public static int activity_shop_search = 0x7f0b0020;
        public static int fragment_merchant_pricing_rule = 0x7f0b0031;
        public static int fragment_vaid_delivery_map = 0x7f0b0032;
        public static int item_chat_session = 0x7f0b0035;
        public static int item_message_image = 0x7f0b0036;
        public static int item_message_incoming = 0x7f0b0037;
        public static int item_message_order = 0x7f0b0038;
        public static int item_message_outgoing = 0x7f0b0039;
        public static int item_message_receipt = 0x7f0b003a;
        public static int item_message_system = 0x7f0b003b;
        public static int item_message_transfer = 0x7f0b003c;
        public static int item_post_life = 0x7f0b003d;
        public static int item_post_shop = 0x7f0b003e;
        public static int item_shop_card = 0x7f0b003f;
        public static int sheet_chat_attach = 0x7f0b007c;
        public static int sheet_payee_receipt = 0x7f0b007d;
        public static int sheet_payment = 0x7f0b007e;
        public static int view_avatar = 0x7f0b0080;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f10001c;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_VaidM0 = 0x7f110276;

        private style() {
        }
    }

    public static final class styleable {
        public static int PayButton_payText = 0;
        public static int[] PayButton = {0x7f03033e};

        private styleable() {
        }
    }
}
