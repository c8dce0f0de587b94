/*
 * Hosts a WebView that shows either a hosted site (online mode) or bundled assets answered by
 * serve() under a local host (offline mode), under a top bar and beneath a single overlay slot
 * used for the splash, welcome and error screens. Loads go through load(). Switching mode or
 * language first reads the page's saved project from localStorage, persists it, and writes it back
 * into the other mode's page after the next page finish. ready() opens a message channel through
 * which the page reports blob download links; download() then pulls the blob into a cache file in
 * base64 chunks and writes it to a document the user picks. Shared flags (waiting, loaded,
 * changing, finished) and counters (started, lastTransfer, welcomeEpoch, activeExport) are checked
 * inside delayed and script callbacks, so a result from an earlier load, transfer or export does
 * nothing.
 */
package com.solvadex.mobile;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SafeBrowsingResponse;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** WebView wrapper with an online site mode and a bundled offline mode; Persian/English/Turkish/Arabic UI. */
public final class MainActivity extends Activity {
    /**
     * Online host. isHosted() accepts only this host, and serve() lets only its requests reach the
     * network while online.
     */
    private static final String HOST = "www.nova-group.example";
    /**
     * Offline host. It is never fetched over the network: serve() answers its paths from the app's
     * "web" asset folder.
     */
    private static final String LOCAL = "appassets.androidplatform.net";
    /**
     * Key of the project in the page's localStorage. With ":mode" appended, it also names the
     * preference that records the mode the project was captured in.
     */
    private static final String PROJECT_KEY = "elsa-calculator-language-preview-project-v1";
    /**
     * Whether this preference exists decides in onCreate between the first-launch welcome screen
     * and a direct splash.
     */
    private static final String PREF_LANG = "beta-language-v1";
    /**
     * Parallel to LANGUAGE_NAMES by index. The welcome grid reads both as two rows of two (index
     * row * 2 + col), so each array must keep exactly four entries.
     */
    private static final String[] LOCALES = { "fa", "en", "tr", "ar" };
    private static final String[] LANGUAGE_NAMES = { "فارسی", "English", "Türkçe", "العربية" };
    /**
     * Request codes that onActivityResult uses to tell a photo-picker result from a save-location
     * result.
     */
    private static final int PHOTO = 701;
    private static final int SAVE = 702;
    private static final int INK = 0xff211a1e;
    private static final int PANEL = 0xff2c222a;
    private static final int BORDER = 0xff594653;
    private static final int GOLD = 0xffebcb94;
    private static final int MUTED = 0xffc9bdc1;

    /**
     * Main-thread handler for every delayed step. onDestroy cancels them all at once through
     * removeCallbacksAndMessages(null).
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Single background thread, used only to copy a staged export into the chosen document without
     * blocking the UI.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Camera shots handed to the page. Each is deleted 90 seconds later or in onDestroy, whichever
     * comes first.
     */
    private final Set<File> shotFiles = new HashSet<>();
    private FrameLayout shell;
    private LinearLayout root, top;
    private WebView web;
    private TextView stateLabel;
    private Button languageButton, modes;
    private View overlay;
    /**
     * File-chooser callback still waiting for an answer. It is answered with null when replaced or
     * when no chooser can start, and with the picked URI in onActivityResult.
     */
    private ValueCallback<Uri[]> picker;
    private Uri cameraUri;
    /**
     * App end of the current page message channel. Callbacks compare it with the port they
     * captured, so messages from a replaced channel are dropped.
     */
    private WebMessagePort channel;
    /**
     * offline is the current mode; waiting means a load started and ready() has not run yet;
     * loaded means the last load reached ready(); changing means a project read is pending before
     * a switch; finished is set in onDestroy; needClearHistory asks ready() to clear back history
     * once.
     */
    private boolean offline, needClearHistory, waiting, loaded, finished, changing;
    /**
     * Uptime at the start of the latest load. Timeouts capture it and compare it when they fire,
     * so a timeout from an earlier load has no effect.
     */
    private long started;
    /**
     * Last captured project text and the mode it came from (0 online, 1 offline, -1 none). Both
     * are mirrored in preferences by acceptStorage().
     */
    private String stateJson;
    private int stateMode = -1;
    /**
     * Project to write into localStorage at the next allowed page finish. onPageFinished clears it
     * before writing so a reload does not write it again.
     */
    private String pendingProject;
    /**
     * Validated fragment appended to the next load URL, so the page reopens on the same section
     * after a mode or language change.
     */
    private String initialHash = "";
    private String language = "fa";

    /**
     * The variant is chosen by package-name suffix. It changes titles and site path, enables photo
     * picking and content access, and disables project carry-over.
     */
    private boolean sim() { return getPackageName().endsWith(".tilestudio"); }
    /**
     * Any value outside LOCALES becomes "fa", including null and unknown codes; for example "de"
     * gives "fa".
     */
    private static String normalize(String value) {
        for (String locale : LOCALES) if (locale.equals(value)) return value;
        return "fa";
    }
    private static boolean rtl(String value) { return "fa".equals(value) || "ar".equals(value); }
    /**
     * Picks the string for a language; any code other than ar, en or tr falls to the Persian text,
     * which matches what normalize() does.
     */
    private static String copy(String value, String fa, String en, String tr, String ar) {
        switch (value) {
            case "ar": return ar;
            case "en": return en;
            case "tr": return tr;
            default: return fa;
        }
    }
    private String tr(String fa, String en, String tr, String ar) {
        return copy(language, fa, en, tr, ar);
    }
    private boolean rtl() { return rtl(language); }
    private String nameFor(String value) {
        for (int i = 0; i < LOCALES.length; i++) if (LOCALES[i].equals(value)) return LANGUAGE_NAMES[i];
        return LANGUAGE_NAMES[0];
    }
    private String brand(String lang) {
        return copy(lang, "گروه نوا", "NOVA Group", "NOVA Group", "مجموعة نوفا");
    }
    private String brand() { return brand(language); }
    private String title(String lang) {
        if (sim()) return copy(lang, "شبیه‌ساز نوا", "NOVA Tile Studio", "NOVA Karo Stüdyosu", "استوديو بلاط نوفا");
        return copy(lang, "محاسبه‌گر نوا", "NOVA Calculator", "NOVA Hesaplayıcı", "حاسبة نوفا");
    }
    private String title() { return title(language); }
    /**
     * For example, the non-sim variant in English gives "/apps-preview/calculator/en/", while
     * Persian adds no language segment. The result always ends in a slash, and mainAllowed()
     * relies on this when it cuts one character.
     */
    private String sitePath() {
        return "/apps-preview/" + (sim() ? "studio/" : "calculator/") + ("fa".equals(language) ? "" : language + "/");
    }
    private String url(boolean offline) {
        return offline ? "https://" + LOCAL + "/index.html?lang=" + language
                : "https://" + HOST + sitePath() + ("fa".equals(language) ? "?lang=fa" : "");
    }
    /**
     * Sets direction on the decor view and, once it exists, on the root layout, so the top bar
     * mirrors for Persian and Arabic.
     */
    private void applyDirection() {
        int direction = rtl() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR;
        getWindow().getDecorView().setLayoutDirection(direction);
        if (root != null) root.setLayoutDirection(direction);
    }
    /**
     * Rounds density-scaled dp to the nearest pixel; for example, density 2.75 and 11 dp give
     * 30.25 + 0.5, which truncates to 30 px.
     */
    private int dp(float value) { return (int) (getResources().getDisplayMetrics().density * value + 0.5f); }
    /**
     * True only when the active network reports the validated capability, so a connection that is
     * up but has no working internet counts as offline.
     */
    private boolean online() {
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /**
     * Language is read and direction applied before any view is built, because text() takes its
     * direction from the current language. The saved project is loaded only outside the sim
     * variant, since only that variant carries projects.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        WebView.setWebContentsDebuggingEnabled(false);
        getWindow().setStatusBarColor(0xff211a21);
        getWindow().setNavigationBarColor(0xff211a21);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) getWindow().setNavigationBarContrastEnforced(false);
        language = normalize(getPreferences(MODE_PRIVATE).getString(PREF_LANG, "fa"));
        applyDirection();
        if (!sim()) {
            stateJson = getPreferences(MODE_PRIVATE).getString(PROJECT_KEY, null);
            stateMode = getPreferences(MODE_PRIVATE).getInt(PROJECT_KEY + ":mode", -1);
        }
        // Clears stale export and camera files left by earlier runs before new ones can be
        // created.
        prune(getCacheDir(), 2L * 3600L * 1000L);

        shell = new FrameLayout(this);
        shell.setBackgroundColor(0xffffffff);
        setContentView(shell);
        // From Android R the window draws behind the system bars. The listener pads the shell by
        // the bars and cutout, and uses the larger of the navigation inset and the keyboard at the
        // bottom; for example, a 48 px bar with an 800 px keyboard gives 800 px. The insets are
        // consumed so children do not apply them again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            shell.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets system = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                Insets ime = insets.getInsets(WindowInsets.Type.ime());
                view.setPadding(system.left, system.top, system.right, Math.max(system.bottom, ime.bottom));
                return WindowInsets.CONSUMED;
            });
        }
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(INK);
        shell.addView(root, match());

        top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(11), dp(2), dp(11), dp(2)); top.setBackgroundColor(0xff211a21);
        // Starts with the brand name; updateChrome() replaces it with the online or offline state
        // once a load begins.
        stateLabel = text(brand(), 12, GOLD, false); stateLabel.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        stateLabel.setMaxLines(1); stateLabel.setEllipsize(TextUtils.TruncateAt.END);
        top.addView(stateLabel, new LinearLayout.LayoutParams(0, dp(38), 1));
        languageButton = button(nameFor(language), false);
        languageButton.setTextSize(11);
        languageButton.setMinimumHeight(dp(38));
        // Taps are ignored while a load or project transfer is pending, or before any page has
        // loaded, so the language cannot change in the middle of a switch.
        languageButton.setOnClickListener(view -> {
            if (waiting || changing || !loaded) return;
            showWelcome(language, true);
        });
        top.addView(languageButton, new LinearLayout.LayoutParams(dp(76), dp(38)));
        modes = button(tr("حالت اجرا", "Mode", "Mod", "الوضع"), false);
        modes.setTextSize(11); modes.setMinHeight(dp(38)); modes.setMinimumHeight(dp(38));
        // Item 0 (online) first checks for a validated network and only shows a toast when there
        // is none. Item 1 (offline) always switches, because its content is bundled.
        modes.setOnClickListener(view -> new AlertDialog.Builder(this)
                .setTitle(tr("حالت اجرا", "App mode", "Uygulama modu", "وضع التطبيق"))
                .setItems(new String[]{
                        tr("نسخهٔ آنلاین سایت", "Online • website", "Çevrimiçi • web sitesi", "متصل • الموقع"),
                        tr("نسخهٔ آفلاین داخل برنامه", "Offline • in app", "Çevrimdışı • uygulama", "دون اتصال • داخل التطبيق")
                }, (dialog, mode) -> {
                    if (mode == 0) {
                        if (!online()) { toast(tr("اینترنت در دسترس نیست.", "No internet connection.", "İnternet bağlantısı yok.", "لا يوجد اتصال بالإنترنت.")); return; }
                        switchTo(false);
                    } else switchTo(true);
                }).setNegativeButton(tr("بستن", "Close", "Kapat", "إغلاق"), null).show());
        LinearLayout.LayoutParams modeParams = new LinearLayout.LayoutParams(dp(76), dp(38));
        modeParams.setMarginStart(dp(6)); top.addView(modes, modeParams);
        root.addView(top, new LinearLayout.LayoutParams(MATCH_PARENT, dp(44)));

        // Once a language has been saved, the splash shows and the WebView is created 420 ms
        // later. Otherwise the welcome screen must commit a language first, and commitWelcome()
        // starts the WebView.
        if (getPreferences(MODE_PRIVATE).contains(PREF_LANG)) {
            splash();
            ui.postDelayed(this::startWeb, 420);
        } else showWelcome(language, false);
    }

    /**
     * Guarded because both the delayed call from onCreate and commitWelcome() can reach it, and a
     * second WebView must not be added. The first load goes offline when no validated network
     * exists.
     */
    private void startWeb() {
        if (finished || web != null) return;
        web = new WebView(this); web.setBackgroundColor(INK);
        root.addView(web, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        configure();
        load(!online());
    }

    /**
     * Returns early if the top bar has not been built yet. It refreshes every top-bar label for
     * the current language and mode, and load() calls it each time.
     */
    private void updateChrome() {
        if (stateLabel == null) return;
        languageButton.setText(nameFor(language));
        languageButton.setContentDescription(tr("تغییر زبان", "Change language", "Dili değiştir", "تغيير اللغة"));
        modes.setText(tr("حالت اجرا", "Mode", "Mod", "الوضع"));
        stateLabel.setText(offline
                ? tr("● آفلاین", "● Offline", "● Çevrimdışı", "● دون اتصال")
                : tr("● آنلاین", "● Online", "● Çevrimiçi", "● متصل"));
        stateLabel.setTextDirection(rtl() ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
    }
    /**
     * Unlike text(), which follows the current language, this uses the direction of the language
     * being previewed.
     */
    private TextView localizedText(String value, String text, int sp, int color, boolean bold) {
        TextView view = text(text, sp, color, bold);
        view.setTextDirection(rtl(value) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
        return view;
    }

    private LinearLayout.LayoutParams wrapText() {
        return new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    }

    private GradientDrawable welcomeCard(int fill, int border, int radius) {
        GradientDrawable card = new GradientDrawable();
        card.setColor(fill); card.setStroke(dp(1), border); card.setCornerRadius(dp(radius));
        return card;
    }

    /**
     * Rebuilds the whole screen in lang and replaces the current overlay. Each language tap calls
     * it again so the preview switches at once. When optional is false (first launch) a tap
     * commits by itself; when true, Confirm and Cancel buttons are added.
     */
    private void showWelcome(String lang, boolean optional) {
        if (finished) return;
        choosingLanguage = optional;
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setBackgroundColor(0xfffefcf9);
        scroll.setLayoutDirection(rtl(lang) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        FrameLayout page = new FrameLayout(this); scroll.addView(page, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        body.setGravity(Gravity.CENTER_HORIZONTAL); body.setPadding(dp(18), dp(26), dp(18), dp(24));
        // Card width is screen width less 20 dp, capped at 436 dp. For example, 1080 px at density
        // 3 gives min(1080 - 60, 1308) = 1020 px.
        int cardWidth = Math.min(getResources().getDisplayMetrics().widthPixels - dp(20), dp(436));
        page.addView(body, new FrameLayout.LayoutParams(cardWidth, WRAP_CONTENT, Gravity.CENTER));

        TextView eyebrow = localizedText(lang, copy(lang, "نوا / ابزارهای دیجیتال", "NOVA / DIGITAL TOOLS",
                "NOVA / DİJİTAL ARAÇLAR", "نوفا / الأدوات الرقمية"), 10, 0xff84614a, true);
        eyebrow.setLetterSpacing(.18f);
        body.addView(eyebrow, wrapText());

        ImageView logo = new ImageView(this); logo.setImageResource(R.drawable.elsa_logo);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setContentDescription(copy(lang, "نشان گروه نوا", "NOVA Group logo",
                "NOVA Group logosu", "شعار مجموعة نوفا"));
        body.addView(logo, new LinearLayout.LayoutParams(dp(198), dp(113)));
        TextView brandLine = localizedText(lang, brand(lang), 15, 0xff805c49, true);
        body.addView(brandLine, wrapText());

        TextView heading = localizedText(lang, title(lang), 28, 0xff3a2532, true);
        heading.setPadding(0, dp(4), 0, dp(6));
        body.addView(heading, wrapText());

        String subtitle = sim()
                ? copy(lang, "فضاها و طرح‌های کاشی؛ با امکان کار بدون اینترنت",
                "Preview tile designs in your space, online or offline",
                "Karo tasarımlarını kendi alanınızda çevrimiçi veya çevrimdışı görün",
                "عاين تصاميم البلاط في مساحتك، مع الاتصال أو بدونه")
                : copy(lang, "متره و برآورد پروژه، آنلاین و آفلاین",
                "Project estimating, online or offline",
                "Çevrimiçi ve çevrimdışı proje metrajı",
                "تقدير كميات المشروع، مع الاتصال أو بدونه");
        TextView intro = localizedText(lang, subtitle, 14, 0xff5e4b56, false);
        intro.setLineSpacing(dp(3), 1.0f);
        body.addView(intro, wrapText());

        // Contact line is always laid out left to right, whatever language is previewed, because
        // its content is Latin text.
        TextView contact = localizedText("en", "nova-group.example   ·   info@nova-group.example", 11, 0xff745d70, false);
        contact.setContentDescription(copy(lang, "وب‌سایت و ایمیل گروه نوا",
                "NOVA Group website and email", "NOVA Group web sitesi ve e-posta adresi",
                "موقع مجموعة نوفا وبريدها الإلكتروني") + ": nova-group.example · info@nova-group.example");
        contact.setPadding(0, dp(8), 0, dp(24));
        body.addView(contact, wrapText());

        LinearLayout panel = new LinearLayout(this); panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(12), dp(13), dp(12), dp(12));
        panel.setBackground(welcomeCard(0xfffaf4f7, 0xffdec6d3, 18));
        body.addView(panel, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        TextView pickerTitle = localizedText(lang, copy(lang, "زبان خود را انتخاب کنید", "Choose your language",
                "Dilinizi seçin", "اختر لغتك"), 15, 0xff3a2532, true);
        panel.addView(pickerTitle, wrapText());
        for (int row = 0; row < 2; row++) {
            // Each row is forced left to right so the four languages keep the same grid positions
            // in every language.
            LinearLayout line = new LinearLayout(this); line.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            line.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            lineParams.topMargin = dp(7); panel.addView(line, lineParams);
            for (int col = 0; col < 2; col++) {
                int source = row * 2 + col;
                String choice = LOCALES[source];
                boolean active = choice.equals(lang);
                Button option = button(LANGUAGE_NAMES[source], active);
                if (!active) {
                    option.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22a77183),
                            welcomeCard(0xfff5e9ef, 0xffd4b7cb, 10), null));
                    option.setTextColor(0xff593348);
                }
                option.setTextDirection(rtl(choice) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
                option.setSelected(active); option.setMinimumHeight(dp(46));
                LinearLayout.LayoutParams cell = new LinearLayout.LayoutParams(0, dp(46), 1);
                if (col == 1) cell.leftMargin = dp(6);
                line.addView(option, cell);
                option.setOnClickListener(view -> {
                    // Each tap takes a new generation. The delayed commit runs only if no later
                    // tap, cancel or commit has moved welcomeEpoch. For example, tapping English
                    // (generation 5) and then Turkish within 540 ms (generation 6) makes the first
                    // callback see 6 and skip.
                    int generation = ++welcomeEpoch;
                    showWelcome(choice, optional);
                    if (!optional) ui.postDelayed(() -> {
                        if (!finished && welcomeEpoch == generation) commitWelcome(choice);
                    }, 540);
                });
            }
        }
        if (optional) {
            TextView note = localizedText(lang, sim()
                            ? copy(lang, "با تغییر زبان، نمای باز و عکس واردشده بسته می‌شوند.",
                            "Changing language closes the current design and imported photo.",
                            "Dil değişikliği açık tasarımı ve içe aktarılan fotoğrafı kapatır.",
                            "يؤدي تغيير اللغة إلى إغلاق التصميم الحالي والصورة المستوردة.")
                            : copy(lang, "چیدمان دوباره باز می‌شود. برآوردهای ثبت‌شده حفظ می‌شوند.",
                            "The view reloads. Saved estimates are kept.",
                            "Görünüm yeniden açılır. Kaydedilmiş tahminler korunur.",
                            "تُعاد تهيئة العرض مع إبقاء التقديرات المحفوظة."),
                    12, 0xff674758, false);
            note.setPadding(0, dp(10), 0, 0); panel.addView(note, wrapText());
            Button apply = button(copy(lang, "تأیید تغییر زبان", "Confirm language change",
                    "Dil değişikliğini onayla", "تأكيد تغيير اللغة"), true);
            // Confirm is dimmed and disabled while the previewed language equals the current one,
            // since nothing would change.
            apply.setEnabled(!lang.equals(language));
            apply.setAlpha(lang.equals(language) ? .55f : 1f);
            apply.setOnClickListener(view -> commitWelcome(lang));
            panel.addView(apply, padded());
            Button cancel = button(copy(lang, "انصراف", "Cancel", "Vazgeç", "إلغاء"), false);
            // Raising welcomeEpoch cancels any delayed commit still pending from an earlier tap.
            cancel.setOnClickListener(view -> { welcomeEpoch++; choosingLanguage = false; hide(); });
            panel.addView(cancel, padded());
        }
        show(scroll);
    }

    /**
     * Generation counter for welcome-screen taps; see the click handler in showWelcome().
     */
    private int welcomeEpoch;
    /**
     * True while the optional language screen is open, so Back closes it before anything else.
     */
    private boolean choosingLanguage;
    /**
     * Without a WebView yet, it saves the language and starts one. The same language just closes
     * the overlay. Otherwise, when a project can be read, it starts a transfer: start runs from
     * the localStorage callback or after 550 ms, whichever comes first. The second caller finds
     * lastTransfer raised and changing cleared by load(), and does nothing.
     */
    private void commitWelcome(String selected) {
        if (finished) return;
        String next = normalize(selected);
        welcomeEpoch++; choosingLanguage = false;
        if (web == null) { updateLanguage(next); splash(); startWeb(); return; }
        if (next.equals(language)) { hide(); return; }
        if (changing) return;
        // Captured before the reload so the page can reopen on the same section in the new
        // language.
        initialHash = hash();
        if (!sim() && loaded && trusted()) {
            changing = true;
            long transfer = ++lastTransfer;
            Runnable start = () -> {
                if (!finished && changing && transfer == lastTransfer) {
                    updateLanguage(next); splash(); load(!online());
                }
            };
            // JSONObject.quote turns the key into a quoted script string literal, so the key text
            // is passed to getItem as data.
            web.evaluateJavascript("localStorage.getItem(" + JSONObject.quote(PROJECT_KEY) + ")", raw -> {
                if (changing && transfer == lastTransfer) {
                    acceptStorage(raw); start.run();
                }
            });
            ui.postDelayed(start, 550);
        }
        else { updateLanguage(next); splash(); load(!online()); }
    }
    /**
     * The language takes effect and is persisted together, so the next launch skips the welcome
     * screen.
     */
    private void updateLanguage(String value) {
        language = normalize(value); applyDirection();
        getPreferences(MODE_PRIVATE).edit().putString(PREF_LANG, language).apply();
    }

    private FrameLayout.LayoutParams match() { return new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT); }
    private TextView text(String value, int sp, int color, boolean bold) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(sp); view.setTextColor(color);
        view.setGravity(Gravity.CENTER); if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        view.setTextDirection(rtl() ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR); return view;
    }
    /**
     * Primary buttons are gold-filled with dark text; secondary buttons use the panel fill with a
     * border. Both wrap the shape in a ripple and drop elevation and its press animation.
     */
    private Button button(String value, boolean primary) {
        Button button = new Button(this); button.setText(value); button.setAllCaps(false); button.setTextSize(14);
        button.setTextColor(primary ? INK : GOLD);
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(primary ? GOLD : PANEL);
        drawable.setCornerRadius(dp(12)); if (!primary) drawable.setStroke(dp(1), BORDER);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33ffffff), drawable, null));
        button.setElevation(0f); button.setStateListAnimator(null); return button;
    }
    /**
     * intro selects the white splash layout; otherwise a dark error layout. retry adds a button
     * that reloads, with the mode chosen by connectivity at the time of the tap.
     */
    private View cover(boolean intro, String status, String detail, boolean retry) {
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setBackgroundColor(intro ? 0xffffffff : INK);
        FrameLayout page = new FrameLayout(this); scroll.addView(page, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); body.setGravity(Gravity.CENTER);
        body.setPadding(dp(24), dp(26), dp(24), dp(26));
        page.addView(body, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER));
        ImageView logo = new ImageView(this); logo.setImageResource(R.drawable.elsa_logo);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setContentDescription(tr("نشان گروه نوا", "NOVA Group logo", "NOVA Group logosu", "شعار مجموعة نوفا"));
        body.addView(logo, new LinearLayout.LayoutParams(dp(intro ? 208 : 125), dp(intro ? 154 : 99)));
        body.addView(text(brand(), intro ? 22 : 14, intro ? INK : GOLD, true), full(42));
        body.addView(text(status, 25, intro ? INK : 0xffffffff, true), full(53));
        TextView line = text(detail, 14, intro ? 0xff51454d : MUTED, false); line.setLineSpacing(dp(3), 1); body.addView(line, full(intro ? 50 : 60));
        if (retry) {
            Button again = button(tr("تلاش دوباره", "Try again", "Tekrar dene", "إعادة المحاولة"), true);
            again.setOnClickListener(view -> { splash(); load(!online()); });
            body.addView(again, padded());
        }
        return scroll;
    }
    private LinearLayout.LayoutParams full(int height) { return new LinearLayout.LayoutParams(MATCH_PARENT, dp(height)); }
    private LinearLayout.LayoutParams padded() { LinearLayout.LayoutParams p = full(50); p.setMargins(0, dp(9), 0, 0); return p; }
    /**
     * Only one overlay exists at a time. Showing a new one removes the previous one, and it stacks
     * over root because shell is a FrameLayout.
     */
    private void show(View view) { if (overlay != null) shell.removeView(overlay); overlay = view; shell.addView(view, match()); }
    private void hide() { if (overlay != null) shell.removeView(overlay); overlay = null; }
    private void splash() { show(cover(true, title(), "nova-group.example  |  info@nova-group.example", false)); }
    /**
     * Falls back from a stalled or failed online load to the bundled offline page. It acts only
     * while an online load is still waiting.
     */
    private void fallback() { if (finished || web == null || offline || !waiting) return; web.stopLoading(); load(true); }
    /**
     * End of the line for a failed offline load: flags are reset so the UI no longer counts as
     * loading, and the retry screen is shown.
     */
    private void localError() {
        if (!offline || !waiting || finished) return; waiting = false; changing = false; loaded = false;
        show(cover(false, title(), tr("نمایش برنامه ممکن نشد.", "The app could not open.", "Uygulama açılamadı.", "تعذر فتح التطبيق."), true));
    }
    private void toast(String value) { Toast.makeText(this, value, Toast.LENGTH_SHORT).show(); }

    /**
     * Requires https, this exact host and the default port; for example, https on port 8443 is
     * rejected.
     */
    private boolean isHosted(Uri uri) {
        return uri != null && "https".equalsIgnoreCase(uri.getScheme()) && HOST.equalsIgnoreCase(uri.getHost())
                && (uri.getPort() == -1 || uri.getPort() == 443);
    }
    private boolean localUri(Uri uri) {
        return uri != null && "https".equalsIgnoreCase(uri.getScheme()) && LOCAL.equalsIgnoreCase(uri.getHost())
                && (uri.getPort() == -1 || uri.getPort() == 443);
    }
    /**
     * Offline accepts only the index path (none, "/" or "/index.html") with a lang equal to the
     * current language. Online requires the site path with or without its final slash; Persian
     * needs lang=fa, while other languages accept no lang or their own. For example, in English
     * "/apps-preview/calculator/en" passes, but with "?lang=fa" it fails.
     */
    private boolean mainAllowed(Uri uri) {
        if (offline) return localUri(uri) && (uri.getPath() == null
                || "/".equals(uri.getPath()) || "/index.html".equals(uri.getPath()))
                && language.equals(uri.getQueryParameter("lang"));
        if (!isHosted(uri)) return false;
        String path = uri.getPath(), lang = uri.getQueryParameter("lang");
        return (sitePath().equals(path) || sitePath().substring(0, sitePath().length() - 1).equals(path))
                && ("fa".equals(language) ? "fa".equals(lang) : lang == null || language.equals(lang));
    }
    /**
     * True only when the WebView's current URL is one that mainAllowed() accepts for the current
     * mode and language. Bridge, download and back handling all depend on it.
     */
    private boolean trusted() { return web != null && web.getUrl() != null && mainAllowed(Uri.parse(web.getUrl())); }
    /**
     * Keeps only a fragment of 1 to 64 lowercase letters, digits or hyphens, so anything else is
     * not carried into the next URL. The sim variant never carries one.
     */
    private String hash() {
        if (web == null || web.getUrl() == null || sim()) return "";
        String fragment = Uri.parse(web.getUrl()).getFragment();
        return fragment != null && fragment.matches("[a-z0-9-]{1,64}") ? "#" + fragment : "";
    }
    /**
     * If the requested mode is already loaded and idle, it only closes the overlay. Otherwise,
     * like commitWelcome(), it tries to read the project before load(). The timeout path repeats
     * the changing and lastTransfer checks so only one load runs.
     */
    private void switchTo(boolean next) {
        if (changing) return;
        if (loaded && trusted() && offline == next && !waiting) { hide(); return; }
        changing = true; initialHash = hash();
        if (!sim() && loaded && trusted()) {
            long transfer = ++lastTransfer;
            Runnable start = () -> { if (changing && transfer == lastTransfer) load(next); };
            web.evaluateJavascript("localStorage.getItem(" + JSONObject.quote(PROJECT_KEY) + ")", raw -> {
                if (changing && transfer == lastTransfer) { acceptStorage(raw); load(next); }
            });
            ui.postDelayed(start, 550);
        }
        else load(next);
    }

    /**
     * Raising lastTransfer and clearing changing cancels any transfer callbacks still pending. A
     * project is carried only when its recorded mode differs from the target; for example,
     * stateMode 0 (online) with an offline target (1) sets pendingProject.
     */
    private void load(boolean next) {
        lastTransfer++;
        changing = false;
        offline = next; waiting = true; loaded = false; started = SystemClock.uptimeMillis();
        // A project saved in the other mode is carried over into this one.
        pendingProject = !sim() && stateMode != -1 && stateMode != (next ? 1 : 0) ? stateJson : null;
        // The old channel belongs to the page being replaced, so it is closed. Online loads skip
        // the cache so the site is fetched fresh; offline loads use the default mode.
        closeChannel(); web.stopLoading(); web.getSettings().setCacheMode(next ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_NO_CACHE);
        // History is cleared in ready(), so Back does not return to the page of the previous mode
        // or language.
        needClearHistory = true; updateChrome(); if (overlay == null) splash();
        web.loadUrl(url(next) + initialHash);
        long marker = started;
        // 17-second watchdog: if this load is still waiting, offline shows the error screen and
        // online falls back to offline. Comparing with started ignores newer loads.
        ui.postDelayed(() -> { if (waiting && marker == started) { if (offline) localError(); else fallback(); } }, 17000);
    }

    /**
     * raw is the script result encoded as JSON, so a stored string arrives quoted and JSONTokener
     * turns it back into a String; a missing key arrives as "null". Only an object with a "rows"
     * member of at most 640,000 characters is kept, and it is tagged with the current mode.
     */
    private void acceptStorage(String raw) {
        if (raw == null || raw.length() > 1500000 || "null".equals(raw)) return;
        try {
            Object value = new JSONTokener(raw).nextValue();
            if (value instanceof String && ((String) value).length() <= 640000 && new JSONObject((String) value).has("rows")) {
                stateJson = (String) value;
                stateMode = offline ? 1 : 0;
                getPreferences(MODE_PRIVATE).edit().putString(PROJECT_KEY, stateJson)
                        .putInt(PROJECT_KEY + ":mode", stateMode).apply();
            }
        } catch (JSONException ignored) { }
    }
    /**
     * Reads the project only from an idle, fully loaded page in an allowed URL, so nothing is read
     * from a page mid-load.
     */
    private void captureProject() {
        if (!sim() && loaded && trusted() && !waiting) {
            web.evaluateJavascript("localStorage.getItem(" + JSONObject.quote(PROJECT_KEY) + ")", this::acceptStorage);
        }
    }

    /**
     * Always returns true, so the WebView treats the request as handled. Outside the sim variant,
     * or off an allowed page, it answers null at once. An earlier pending callback is answered
     * null before this one is stored.
     */
    private boolean choosePhoto(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
        if (!sim() || !trusted()) { callback.onReceiveValue(null); return true; }
        if (picker != null) picker.onReceiveValue(null);
        picker = callback; cameraUri = null;
        Intent document = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            // Camera output goes into a temp file under cache/camera, addressed by a content URI
            // built from the package name. If the file cannot be made, the chooser simply offers
            // no camera.
            File dir = new File(getCacheDir(), "camera"); if (!dir.exists() && !dir.mkdirs()) throw new IOException();
            File file = File.createTempFile("elsa-", ".jpg", dir); cameraUri = Uri.parse("content://" + getPackageName() + ".camera/" + file.getName());
            capture.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri); capture.setClipData(ClipData.newRawUri("NOVA photo", cameraUri));
            capture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (IOException ignored) { cameraUri = null; }
        try {
            // When the page requests capture and a file is ready, the camera opens directly. If no
            // camera app exists, it falls through to the document chooser, with no camera option.
            if (params.isCaptureEnabled() && cameraUri != null) { try { startActivityForResult(capture, PHOTO); return true; } catch (ActivityNotFoundException ignored) { cameraUri = null; } }
            Intent chooser = Intent.createChooser(document, tr("انتخاب عکس", "Choose a photo", "Fotoğraf seçin", "اختر صورة"));
            if (cameraUri != null) chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{capture});
            startActivityForResult(chooser, PHOTO);
        } catch (ActivityNotFoundException ignored) { picker.onReceiveValue(null); picker = null; }
        return true;
    }

    private void closeChannel() { if (channel != null) { try { channel.close(); } catch (IllegalStateException ignored) { } channel = null; } }
    /**
     * Runs once an allowed page finishes. The script waits for a message carrying a fresh random
     * token and takes its port. The wrapper flag keeps the download click listener from being
     * added twice on one page. Clicks on blob download links post [href, name] to that port
     * instead of navigating.
     */
    private void ready(WebView view) {
        if (!trusted()) return;
        String token = "ELSA-" + UUID.randomUUID();
        view.evaluateJavascript("(function(){addEventListener('message',function attach(e){if(e.data!==" + JSONObject.quote(token)
                + "||!e.ports[0])return;window.__ELSA_PORT=e.ports[0];removeEventListener('message',attach);});"
                + "if(window.__ELSA_WRAPPER)return;window.__ELSA_WRAPPER=1;for(const id of ['install','install-app']){const el=document.getElementById(id);if(el)el.hidden=true;}"
                + "document.addEventListener('click',function(e){const a=e.target&&e.target.closest&&e.target.closest('a[download]');"
                + "if(!a||!a.href.startsWith('blob:')||!window.__ELSA_PORT)return;try{window.__ELSA_PORT.postMessage(JSON.stringify([a.href,a.download]));e.preventDefault();}catch(_){}},true);})()", ignored -> {
            // After injection a new channel is created. Port 0 stays here, and port 1 is posted
            // with the token to the current mode's origin, so only a page from that origin
            // receives it.
            if (!trusted() || web != view) return;
            closeChannel();
            try {
                WebMessagePort[] ports = view.createWebMessageChannel(); channel = ports[0]; WebMessagePort expected = ports[0];
                ports[0].setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
                    @Override public void onMessage(WebMessagePort port, WebMessage message) {
                        // A message is ignored unless it came on the current channel, the page is
                        // still at an allowed URL, and the data is at most 2048 characters.
                        if (channel != expected || !trusted() || message.getData() == null || message.getData().length() > 2048) return;
                        try { JSONArray data = new JSONArray(message.getData()); download(data.getString(0), data.optString(1)); }
                        // Malformed bridge messages are ignored.
                        catch (JSONException ignored) { }
                    }
                }, ui);
                view.postWebMessage(new WebMessage(token, new WebMessagePort[]{ports[1]}),
                        Uri.parse("https://" + (offline ? LOCAL : HOST)));
            } catch (IllegalStateException | UnsupportedOperationException unsupported) { closeChannel(); }
        });
        // Runs once per load, so Back cannot reach pages from before the switch.
        if (needClearHistory) { view.clearHistory(); needClearHistory = false; }
        if (waiting) {
            waiting = false; loaded = true; long marker = started;
            // Keeps the splash up for at least 410 ms from the start of the load. For example,
            // ready() 150 ms after the start waits 260 ms, while ready() after 500 ms hides it at
            // once.
            ui.postDelayed(() -> {
                if (started == marker && !waiting && trusted()) hide();
            }, Math.max(0, 410 - (SystemClock.uptimeMillis() - started)));
        }
    }

    private static final int BLOB_POLL_LIMIT = 150;
    /**
     * activeBlob is the blob URL being pulled. exportFile is the staged copy, kept until the save
     * picker answers. stageOut writes the chunks into it.
     */
    private String activeBlob, exportName, exportMime; private File exportFile; private FileOutputStream stageOut;
    /**
     * activeExport marks the current export so stale polls stop. lastTransfer numbers project
     * transfers, and load() raises it.
     */
    private long activeExport, lastTransfer;
    /**
     * Accepts only blob URLs of the current mode's origin, one export at a time, and only after
     * any earlier save location has been chosen. Characters other than letters, digits, dot,
     * underscore, space or hyphen become "-"; for example "a/b:c.pdf" becomes "a-b-c.pdf". The
     * page fetches the blob into a global object that awaitBlob() polls.
     */
    private void download(String url, String name) {
        if (!trusted() || !url.startsWith("blob:" + (offline ? "https://" + LOCAL : "https://" + HOST) + "/")) return;
        if (activeBlob != null) { if (!url.equals(activeBlob)) toast(tr("یک فایل در حال ذخیره‌سازیه.", "A file is being saved.", "Bir dosya kaydediliyor.", "يجري حفظ ملف.")); return; }
        if (exportFile != null) { toast(tr("اول محل ذخیره فایل قبلی رو مشخص کن.", "Choose where to save the previous file first.", "Önce önceki dosyanın kayıt konumunu seçin.", "اختر موقع حفظ الملف السابق أولًا.")); return; }
        activeBlob = url; long started = activeExport = SystemClock.uptimeMillis();
        exportName = name == null ? "NOVA" : name.replaceAll("[^\\p{L}\\p{N}._ -]", "-");
        if (exportName.isEmpty() || exportName.length() > 120) exportName = "NOVA-report";
        web.evaluateJavascript("window.__ELSA_X={};(async()=>{try{const b=await (await fetch(" + JSONObject.quote(url)
                + ")).blob();window.__ELSA_X={b};}catch(e){window.__ELSA_X={error:true}}})();", ignored -> awaitBlob(started, 0));
    }
    private boolean downloadLive(long marker) { return !finished && activeBlob != null && marker == activeExport && trusted(); }
    /**
     * Polls the page every 75 ms. It gets [size, type] when the blob is ready, [-1, ''] when the
     * fetch failed (rejected by the size check), or null while pending.
     */
    private void awaitBlob(long marker, int attempt) {
        if (!downloadLive(marker)) { failExport(); return; }
        // BLOB_POLL_LIMIT polls 75 ms apart allow about 11 s (150 × 75 ms) for the page to fetch
        // the blob, plus script evaluation time.
        if (attempt >= BLOB_POLL_LIMIT) { failExport(); toast(tr("فایل آماده نشد. دوباره خروجی بگیر.", "The file was not generated. Try again.", "Dosya hazırlanamadı. Tekrar deneyin.", "تعذر تجهيز الملف. حاول مجددًا.")); return; }
        web.evaluateJavascript("(()=>{const x=window.__ELSA_X;return x?.b?[x.b.size,x.b.type]:x?.error?[-1,'']:null})()", value -> {
            if (!downloadLive(marker)) { failExport(); return; }
            if (value == null || value.equals("null")) { ui.postDelayed(() -> awaitBlob(marker, attempt + 1), 75); return; }
            try {
                JSONArray data = new JSONArray(value); int total = data.getInt(0); String mimeType = data.getString(1);
                // Sizes must be from 1 byte up to 125 MiB, that is 131,072,000 bytes. A zero-byte
                // blob also fails here.
                if (total <= 0 || total > 125 * 1024 * 1024) throw new IOException();
                exportMime = normalMime(mimeType, exportName);
                // The extension follows the normalised type. The name gains it unless it already
                // ends that way, and ".jpeg" also counts for JPEG; for example "report" as PDF
                // becomes "report.pdf".
                String extension = exportMime.equals("application/pdf") ? ".pdf" : exportMime.equals("image/png") ? ".png"
                        : exportMime.equals("image/jpeg") ? ".jpg" : ".xlsx";
                if (!exportName.toLowerCase(Locale.ROOT).endsWith(extension)
                        && !(extension.equals(".jpg") && exportName.toLowerCase(Locale.ROOT).endsWith(".jpeg")))
                    exportName += extension;
                exportFile = File.createTempFile("download-", ".tmp", getCacheDir()); stageOut = new FileOutputStream(exportFile); requestChunk(marker, 0, total);
            } catch (Exception ignored) { failExport(); toast(tr("فایل قابل ذخیره نبود.", "The file could not be saved.", "Dosya kaydedilemedi.", "تعذر حفظ الملف.")); }
        });
    }
    /**
     * The reported type wins, otherwise the name suffix (case-sensitive) decides, and anything
     * unmatched is treated as a spreadsheet. So only four types ever reach the save picker.
     */
    private static String normalMime(String reported, String name) {
        if ("application/pdf".equals(reported) || name.endsWith(".pdf")) return "application/pdf";
        if ("image/png".equals(reported) || name.endsWith(".png")) return "image/png";
        if ("image/jpeg".equals(reported) || name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    }
    /**
     * Compares the staged file's leading bytes with a fixed signature for each of the four types.
     * Files shorter than 8 bytes, unknown types or read errors all return false.
     */
    private static boolean validHeader(File file, String reported) {
        if (file == null || reported == null || file.length() < 8) return false;
        int[] signature;
        switch (reported) {
            case "image/jpeg": signature = new int[]{0xff, 0xd8, 0xff}; break;
            case "application/pdf": signature = new int[]{0x25, 0x50, 0x44, 0x46, 0x2d}; break;
            case "image/png": signature = new int[]{0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a}; break;
            case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet": signature = new int[]{0x50, 0x4b, 0x03, 0x04}; break;
            default: return false;
        }
        try (FileInputStream stream = new FileInputStream(file)) {
            for (int expected : signature) if (stream.read() != expected) return false;
            return true;
        } catch (IOException ignored) { return false; }
    }
    /**
     * Moves through the blob in 48,000-byte slices; for example, 100,000 bytes go as 48,000,
     * 48,000 and 4,000. After the last slice it closes the file, removes the page's copy, checks
     * the header and opens the create-document picker, whose result onActivityResult handles.
     */
    private void requestChunk(long marker, int offset, int total) {
        if (!downloadLive(marker)) { failExport(); return; }
        if (offset >= total) {
            try { stageOut.close(); } catch (IOException ignored) { failExport(); return; }
            stageOut = null; activeBlob = null; web.evaluateJavascript("delete window.__ELSA_X", null);
            if (!validHeader(exportFile, exportMime)) {
                failExport(); toast(tr("فرمت فایل خروجی معتبر نیست.", "Invalid export format.", "Dışa aktarma biçimi geçersiz.", "تنسيق التصدير غير صالح.")); return;
            }
            try { startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(exportMime).putExtra(Intent.EXTRA_TITLE, exportName), SAVE); }
            catch (ActivityNotFoundException ignored) { failExport(); toast(tr("انتخاب محل ذخیره در دسترس نیست.", "The save picker is unavailable.", "Kayıt konumu seçici kullanılamıyor.", "أداة اختيار موقع الحفظ غير متاحة.")); }
            return;
        }
        final int slice = 48_000; int count = Math.min(slice, total - offset);
        // The page converts each slice to base64 in x.part, or sets '!' when reading the slice
        // fails.
        web.evaluateJavascript("(()=>{const x=window.__ELSA_X;if(!x?.b)return; x.part=null;x.b.slice(" + offset + "," + (offset + count)
                + ").arrayBuffer().then(a=>{x.part=btoa(String.fromCharCode(...new Uint8Array(a)));}).catch(()=>{x.part='!'});})()",
                ignored -> awaitChunk(marker, offset, total, count, 0));
    }
    /**
     * Polls every 25 ms, up to 160 attempts per slice (about 4 s), before giving up.
     */
    private void awaitChunk(long marker, int offset, int total, int count, int attempt) {
        if (!downloadLive(marker) || attempt >= 160) { failExport(); return; }
        web.evaluateJavascript("window.__ELSA_X?.part||null", encoded -> {
            if (!downloadLive(marker)) { failExport(); return; }
            if (encoded == null || encoded.equals("null")) { ui.postDelayed(() -> awaitChunk(marker, offset, total, count, attempt + 1), 25); return; }
            // A chunk is written only if it decodes to exactly the requested byte count. The '!'
            // marker either fails to decode or gives the wrong length, and both end in the catch.
            try { byte[] decoded = Base64.decode((String) new JSONTokener(encoded).nextValue(), Base64.DEFAULT);
                if (decoded.length != count) throw new IOException(); stageOut.write(decoded); requestChunk(marker, offset + count, total); }
            catch (Exception ignored) { failExport(); toast(tr("ذخیره فایل ناموفق بود.", "Save failed.", "Kaydetme başarısız.", "فشل الحفظ.")); }
        });
    }
    /**
     * Can be called repeatedly. It drops the active blob, closes the writer and deletes any staged
     * file, which also discards a file still waiting for a save location.
     */
    private void failExport() {
        activeBlob = null; if (stageOut != null) { try { stageOut.close(); } catch (IOException ignored) { } stageOut = null; }
        if (exportFile != null) { exportFile.delete(); exportFile = null; }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == PHOTO && picker != null) {
            Uri uri = result == RESULT_OK && data != null ? data.getData() : null;
            if (uri != null) try {
                if ("content".equals(uri.getScheme())) {
                    String type = getContentResolver().getType(uri);
                    if (type != null && !type.startsWith("image/")) uri = null;
                } else uri = null;
            } catch (SecurityException | IllegalArgumentException ignored) { uri = null; }
            boolean fromCamera = false;
            if (result == RESULT_OK && uri == null && cameraUri != null) {
                File camera = new File(new File(getCacheDir(), "camera"), cameraUri.getLastPathSegment());
                if (camera.length() > 0 && uri == null) {
                    uri = cameraUri; fromCamera = true;
                    shotFiles.add(camera);
                    ui.postDelayed(() -> { camera.delete(); shotFiles.remove(camera); }, 90_000);
                }
                if (!fromCamera) camera.delete();
            }
            // Removes an unused camera file even when the picker was cancelled.
            if (!fromCamera && cameraUri != null) new File(new File(getCacheDir(), "camera"), cameraUri.getLastPathSegment()).delete();
            if (cameraUri != null) revokeUriPermission(cameraUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            picker.onReceiveValue(uri == null ? null : new Uri[]{uri}); picker = null; cameraUri = null;
        } else if (request == SAVE && exportFile != null) {
            File staged = exportFile; exportFile = null;
            Uri target = data == null ? null : data.getData();
            if (result != RESULT_OK || target == null) { staged.delete(); return; }
            io.execute(() -> {
                boolean saved = false;
                try (InputStream in = new FileInputStream(staged); OutputStream out = getContentResolver().openOutputStream(target, "w")) {
                    if (out == null) throw new IOException();
                    byte[] buffer = new byte[65_536]; for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n); saved = true;
                } catch (IOException | SecurityException ignored) { }
                finally { staged.delete(); }
                boolean ok = saved;
                ui.post(() -> toast(tr(ok ? "فایل ذخیره شد." : "فایل ذخیره نشد.", ok ? "File saved." : "File not saved.",
                        ok ? "Dosya kaydedildi." : "Dosya kaydedilemedi.", ok ? "حُفظ الملف." : "لم يُحفظ الملف.")));
            });
        }
    }

    /**
     * Empty 403 response returned for every request that serve() refuses.
     */
    private static WebResourceResponse deny() { return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden", Collections.emptyMap(), new ByteArrayInputStream(new byte[0])); }
    /**
     * Content type from the path suffix (case-sensitive), with octet-stream for anything unlisted.
     */
    private static String mime(String path) {
        if (path.endsWith(".html")) return "text/html";
        if (path.endsWith(".js") || path.endsWith(".mjs")) return "application/javascript";
        if (path.endsWith(".wasm")) return "application/wasm";
        if (path.endsWith(".json")) return "application/json";
        if (path.endsWith(".webmanifest")) return "application/manifest+json";
        if (path.endsWith(".css")) return "text/css";
        if (path.endsWith(".webp")) return "image/webp";
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".jpg") || path.endsWith(".jpeg")) return "image/jpeg";
        if (path.endsWith(".svg")) return "image/svg+xml";
        if (path.endsWith(".woff")) return "font/woff"; if (path.endsWith(".woff2")) return "font/woff2";
        if (path.endsWith(".pdf")) return "application/pdf";
        return "application/octet-stream";
    }
    /**
     * Shared by page and service-worker requests. Only GET and HEAD are served. Online, a hosted
     * request returns null so the WebView fetches it, and any other host gets 403. Offline,
     * "/assets/app.js" would be read from asset "web/assets/app.js" as JavaScript; paths with
     * other characters, "..", or "//" are refused, and a missing asset gets 404.
     */
    private WebResourceResponse serve(WebResourceRequest request) {
        Uri uri = request.getUrl(); String method = request.getMethod();
        if (!"GET".equals(method) && !"HEAD".equals(method)) return deny();
        if (!offline) return isHosted(uri) ? null : deny();
        if (!localUri(uri)) return deny();
        String path = uri.getPath(); if (path == null || "/".equals(path) || path.isEmpty()) path = "/index.html";
        if (!path.matches("/[a-zA-Z0-9_./-]+") || path.contains("..") || path.contains("//")) return deny();
        try {
            InputStream stream = getAssets().open("web" + path);
            // HEAD gets the same status and headers with an empty body.
            if ("HEAD".equals(method)) { stream.close(); stream = new ByteArrayInputStream(new byte[0]); }
            String type = mime(path); boolean text = type.startsWith("text/") || type.endsWith("json") || type.equals("application/javascript");
            Map<String, String> headers = new HashMap<>();
            headers.put("X-Content-Type-Options", "nosniff"); headers.put("Cache-Control", "no-store"); headers.put("Referrer-Policy", "no-referrer");
            // Content-Security-Policy limits the offline page to its own origin, plus blob: and
            // data: only where listed, and blocks frames, plugins and form posts.
            headers.put("Content-Security-Policy", "default-src 'self'; connect-src 'self' blob:; img-src 'self' blob: data:; font-src 'self'; script-src 'self' 'wasm-unsafe-eval'; style-src 'self' 'unsafe-inline'; worker-src 'self' blob:; media-src 'self' blob:; object-src 'none'; base-uri 'none'; frame-src 'none'; form-action 'none'; frame-ancestors 'none'");
            return new WebResourceResponse(type, text ? "UTF-8" : null, 200, "OK", headers, stream);
        } catch (IOException ignored) {
            return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
        }
    }

    private void configure() {
        WebSettings settings = web.getSettings(); settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true);
        // Content access is enabled only for the sim variant, which is where photo content URIs
        // reach the page.
        settings.setAllowFileAccess(false); settings.setAllowContentAccess(sim()); settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setJavaScriptCanOpenWindowsAutomatically(false); settings.setSupportMultipleWindows(false);
        settings.setGeolocationEnabled(false); settings.setMediaPlaybackRequiresUserGesture(true); settings.setSafeBrowsingEnabled(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);

        // The service-worker controller applies to the whole process. Routing its requests through
        // serve() keeps worker fetches under the same rules as page fetches.
        ServiceWorkerController workers = ServiceWorkerController.getInstance();
        workers.getServiceWorkerWebSettings().setAllowFileAccess(false); workers.getServiceWorkerWebSettings().setAllowContentAccess(false);
        workers.setServiceWorkerClient(new ServiceWorkerClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) { return serve(request); }
        });
        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) { return serve(request); }
            // Subframe navigations are blocked unless mainAllowed() passes. A main-frame URL
            // outside the allowed set never loads in the WebView; when the user tapped it and it
            // is https, mailto or tel, it opens in another app.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (!request.isForMainFrame()) return !mainAllowed(request.getUrl());
                Uri uri = request.getUrl();
                if (mainAllowed(uri)) return false;
                if (request.hasGesture() && Arrays.asList("https", "mailto", "tel").contains(uri.getScheme())) {
                    try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); } catch (ActivityNotFoundException ex) { toast(tr("برنامه‌ای برای باز کردن این لینک نیست.", "No app can open this link.", "Bu bağlantıyı açacak bir uygulama yok.", "لا يوجد تطبيق لفتح هذا الرابط.")); }
                }
                return true;
            }
            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Certificate errors are always cancelled. If the failing URL is the page being
                // loaded online, the app falls back to offline.
                handler.cancel(); if (!offline && waiting && error != null && mainAllowed(Uri.parse(error.getUrl()))) fallback();
            }
            @Override public void onSafeBrowsingHit(WebView view, WebResourceRequest request, int threat, SafeBrowsingResponse response) {
                // Goes back to safety without a report, then treats a main-frame hit during a load
                // like a failed load.
                response.backToSafety(false); if (request.isForMainFrame() && waiting) { if (offline) localError(); else fallback(); }
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (!request.isForMainFrame() || !waiting || !mainAllowed(request.getUrl())) return;
                if (offline) localError(); else fallback();
            }
            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                if (request.isForMainFrame() && waiting && response.getStatusCode() >= 400 && mainAllowed(request.getUrl())) {
                    if (offline) localError(); else fallback();
                }
            }
            // If a project is pending, it is written to localStorage first. When the stored value
            // changed, the page reloads so it starts with that project, and ready() runs on the
            // next finish. When the value is unchanged, ready() runs now.
            @Override public void onPageFinished(WebView view, String value) {
                if (finished || value == null || !mainAllowed(Uri.parse(value))) return;
                if (!sim() && pendingProject != null) {
                    String project = pendingProject; pendingProject = null;
                    view.evaluateJavascript("(()=>{const k=" + JSONObject.quote(PROJECT_KEY) + ",s=" + JSONObject.quote(project)
                            + ";if(localStorage.getItem(k)===s)return false;localStorage.setItem(k,s);return true;})()", changed -> {
                        if ("true".equals(changed)) view.reload(); else ready(view);
                    });
                } else ready(view);
            }
            @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // The crashed view is detached and destroyed, and web becomes null. Returning true
                // keeps the app process alive, and the dialog then finishes the activity.
                waiting = false; loaded = false; if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view); view.destroy(); web = null;
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(tr("نمایشگر بسته شد. برنامه را دوباره باز کن.", "The viewer stopped. Open the app again.", "Görüntüleyici durdu. Uygulamayı yeniden açın.", "توقف العرض. افتح التطبيق مجددًا."))
                        .setPositiveButton(tr("بستن", "Close", "Kapat", "إغلاق"), (dialog, which) -> finish())
                        .setCancelable(false).show();
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onPermissionRequest(PermissionRequest request) { request.deny(); }
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) { return choosePhoto(callback, params); }
        });
        // Second route for blob downloads alongside the bridge. A guessed file name is passed on,
        // and download() applies the same origin and one-at-a-time checks.
        web.setDownloadListener((url, agent, disposition, mimeType, length) -> {
            if (url != null && url.startsWith("blob:") && trusted()) {
                download(url, URLUtil.guessFileName(url, disposition, mimeType));
            }
        });
    }

    /**
     * The project is read before the WebView pauses, so it is persisted even if the app does not
     * come back.
     */
    @Override protected void onPause() { captureProject(); if (web != null) web.onPause(); super.onPause(); }
    @Override protected void onResume() { super.onResume(); if (web != null) web.onResume(); }
    /**
     * Back first closes the language screen, then any overlay over a loaded page. In the sim
     * variant the page's back hook may consume the press, after which history, and then finish,
     * apply.
     */
    @Override public void onBackPressed() {
        if (choosingLanguage) { welcomeEpoch++; choosingLanguage = false; hide(); return; }
        if (overlay != null && loaded && !waiting && trusted()) { hide(); return; }
        if (sim() && trusted()) {
            // The page hook's result arrives as the string "true" only when the function exists
            // and returned true.
            web.evaluateJavascript("typeof elsaStudioBack==='function'&&elsaStudioBack()", handled -> {
                if (!"true".equals(handled)) {
                    if (web.canGoBack()) web.goBack();
                    else finish();
                }
            });
            return;
        }
        if (trusted() && web.canGoBack()) web.goBack(); else super.onBackPressed();
    }

    /**
     * Deletes download- and elsa- cache files and any camera file older than expiry. onCreate
     * passes 2 h, that is 7,200,000 ms.
     */
    private static void prune(File dir, long expiry) {
        File[] files = dir.listFiles(); if (files == null) return; long now = System.currentTimeMillis();
        for (File file : files) if (file.isFile() && (file.getName().startsWith("download-") || file.getName().startsWith("elsa-")) && now - file.lastModified() > expiry) file.delete();
        // Inside the camera folder, every expired file is removed regardless of its name.
        File[] photos = new File(dir, "camera").listFiles();
        if (photos != null) for (File photo : photos) if (photo.isFile() && now - photo.lastModified() > expiry) photo.delete();
    }
    @Override protected void onDestroy() {
        // finished is set first so callbacks still in flight stop. Pending handler tasks are
        // cancelled, and any staged export, including one waiting for a save location, is deleted.
        finished = true; closeChannel(); failExport(); ui.removeCallbacksAndMessages(null); io.shutdown();
        // Deletes camera shots still waiting for their 90-second deletion, since that task was
        // just cancelled.
        for (File shot : shotFiles) shot.delete(); shotFiles.clear();
        if (web != null) { if (web.getParent() != null) ((ViewGroup) web.getParent()).removeView(web); web.destroy(); }
        super.onDestroy();
    }
}
