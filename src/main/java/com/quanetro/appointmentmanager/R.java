package com.quanetro.appointmentmanager;

public final class R {

    public static final class array {
        public static int first_day_options = 2130903040;
        public static int reminder_options = 2130903041;
        public static int theme_options = 2130903042;

        private array() {
        }
    }

    public static final class color {
        public static int beige = 2131099681;
        public static int black = 2131099682;
        public static int blue = 2131099683;
        public static int darkblue = 2131099698;
        public static int green = 2131099745;
        public static int green2 = 2131099746;
        public static int primaryColor = 2131100408;
        public static int red = 2131100417;
        public static int spinnerbg = 2131100424;
        public static int teal = 2131100431;
        public static int white = 2131100434;
        public static int yellow = 2131100435;

        private color() {
        }
    }

    public static final class drawable {
        public static int appicon = 2131230840;
        public static int backup = 2131230843;
        public static int business = 2131230852;
        public static int calendar = 2131230853;
        public static int dentist = 2131230854;
        public static int doctor = 2131230860;
        public static int flush = 2131230861;
        public static int ic_launcher_background = 2131230872;
        public static int ic_launcher_foreground = 2131230873;
        public static int info = 2131230883;
        public static int lawyer = 2131230884;
        public static int meeting = 2131230908;
        public static int menudots = 2131230909;
        public static int other = 2131230961;
        public static int outline_close_small_24 = 2131230962;
        public static int outline_event_note_24 = 2131230963;
        public static int outline_search_24 = 2131230964;
        public static int personal = 2131230965;
        public static int restore = 2131230966;
        public static int school = 2131230967;
        public static int topbg = 2131230971;

        private drawable() {
        }
    }

    public static final class id {
        public static int addAppt = 2131296328;
        public static int addRoot = 2131296329;
        public static int alarm = 2131296330;
        public static int btnBackupDatabase = 2131296358;
        public static int btnDismiss = 2131296359;
        public static int btnEmptyDatabase = 2131296360;
        public static int btnMore = 2131296361;
        public static int btnPlaySound = 2131296362;
        public static int btnRestoreDatabase = 2131296363;
        public static int btnSave = 2131296364;
        public static int btnSearch = 2131296365;
        public static int btnSettings = 2131296366;
        public static int btnUpdate = 2131296367;
        public static int calendarCard = 2131296370;
        public static int calendarView = 2131296371;
        public static int cardDate = 2131296375;
        public static int cardEndDate = 2131296376;
        public static int cardTime = 2131296377;
        public static int chipAll = 2131296389;
        public static int chipCompleted = 2131296390;
        public static int chipToday = 2131296391;
        public static int chipUpcoming = 2131296392;
        public static int cmbCategory = 2131296400;
        public static int fabAddAppointment = 2131296467;
        public static int filterGroup = 2131296473;
        public static int headerLayout = 2131296496;
        public static int imgEmpty = 2131296511;
        public static int imgType = 2131296512;
        public static int lblRepeatInterval = 2131296525;
        public static int main = 2131296535;
        public static int mnuComplete = 2131296566;
        public static int mnuDelete = 2131296567;
        public static int mnuEdit = 2131296568;
        public static int pnlRecurring = 2131296657;
        public static int recyclerAppointments = 2131296668;
        public static int searchView = 2131296688;
        public static int settings = 2131296702;
        public static int settingsRoot = 2131296703;
        public static int spDefaultReminder = 2131296720;
        public static int spEnds = 2131296721;
        public static int spReminder = 2131296722;
        public static int spRepeatType = 2131296723;
        public static int spSound = 2131296724;
        public static int spTheme = 2131296725;
        public static int swRecurring = 2131296751;
        public static int swVibrate = 2131296752;
        public static int tilOccurrences = 2131296784;
        public static int txtChanges = 2131296805;
        public static int txtDate = 2131296806;
        public static int txtEmpty = 2131296807;
        public static int txtEndDate = 2131296808;
        public static int txtLocation = 2131296809;
        public static int txtMessage = 2131296810;
        public static int txtNotes = 2131296811;
        public static int txtOccurrences = 2131296812;
        public static int txtRepeatInterval = 2131296813;
        public static int txtTime = 2131296814;
        public static int txtTitle = 2131296815;
        public static int txtToday = 2131296816;
        public static int txtVersion = 2131296817;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_add_appointment = 2131492892;
        public static int activity_alarm_screen = 2131492893;
        public static int activity_dashboard = 2131492894;
        public static int activity_settings = 2131492895;
        public static int appointment_item = 2131492896;
        public static int dialog_update = 2131492914;
        public static int spinner_dropdown_item = 2131492986;
        public static int spinner_item = 2131492987;

        private layout() {
        }
    }

    public static final class menu {
        public static int menu_appointment = 2131623936;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int alarm = 2131820544;
        public static int bell = 2131820545;
        public static int chime = 2131820546;
        public static int digital = 2131820547;
        public static int gentle = 2131820548;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131886108;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_AppointmentReminder = 2131951705;
        public static int Theme_AppointmentReminder = 2131952170;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132082688;
        public static int data_extraction_rules = 2132082689;
        public static int file_paths = 2132082690;

        private xml() {
        }
    }

    private R() {
    }
}
