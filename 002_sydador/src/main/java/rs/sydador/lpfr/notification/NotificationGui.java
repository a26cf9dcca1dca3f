/*
 * Shows application status in the desktop system tray. Every notify callback ignores its argument
 * and calls updateNotification. That method re-reads state from the shared services in Context,
 * relabels the menu from the current resource bundle, and then picks one icon and status line by
 * precedence: custom message first, then local audit state, then LPFR state with alerts. A flag
 * ensures that only one local audit dialog is shown at a time. The menu is built once in the
 * constructor, before any callback can reach updateNotification.
 */
package rs.sydador.lpfr.notification;

import dorkbox.systemTray.MenuItem;
import dorkbox.systemTray.SystemTray;

import java.awt.GraphicsEnvironment;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.text.DecimalFormat;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.model.system.Alert;
import rs.sydador.lpfr.service.AlertService;
import rs.sydador.lpfr.service.ConfigService;
import rs.sydador.lpfr.service.FileCommunicationService;
import rs.sydador.lpfr.service.SecureElementService;
import rs.sydador.lpfr.service.SmartCardService;
import rs.sydador.lpfr.system.Context;
import rs.sydador.lpfr.system.LPFR;
import rs.sydador.lpfr.system.Utils;

/**
 * Notification handler part of a GUI, showing a system tray icon and notifications
 */
public class NotificationGui extends NotificationHandler {
    // Logger
    private static final Logger logger = LoggerFactory.getLogger(NotificationGui.class);

    private final LPFR lpfr;
    private final Context context;
    private final ConfigService configService;
    private final SmartCardService smartCardService;
    private final SecureElementService secureElementService;
    private final AlertService alertService;

    // Menu items
    private MenuItem menuItemStatus;
    private MenuItem menuItemPin;
    private MenuItem menuItemSettings;
    private MenuItem menuItemUserDoc;
    private MenuItem menuItemExit;

    /**
     * True while a local audit dialog is showing, so repeated updates do not stack a second modal
     * dialog.
     */
    private boolean dialogOpen;

    /**
     * When non-null, this replaces every other status; notifyCustom(null) restores the state-based
     * display.
     */
    private String customMessage;

    static {
        // Registers only when there is a display and a working tray, so headless runs fall back to
        // a handler with a larger priority value.
        if (!GraphicsEnvironment.isHeadless() && SystemTray.get() != null) {
            NotificationFactory.register(NotificationGui.class, NotificationFactory.PRIORITY_HIGH);
        }
    }

    public NotificationGui(Context context) {
        super(context);
        this.context = context;
        this.lpfr = context.lpfr;
        this.configService = context.configService;
        this.smartCardService = context.smartCardService;
        this.secureElementService = context.secureElementService;
        this.alertService = context.alertService;
        dialogOpen = false;

        // This must come after the service fields are set, since menu actions and later updates
        // read them. It must also come before any callback, since updateNotification dereferences
        // the menu items.
        initialize();
    }

    @Override
    public void notifyLpfrState(LPFR.State state) {
        updateNotification();
    }

    @Override
    public void notifyLocalAuditState(FileCommunicationService.State state) {
        updateNotification();
    }

    @Override
    public void notifySecureElementAmountSumChanged(BigDecimal amountSum) {
        updateNotification();
    }

    @Override
    public void notifyAlertsChanged() {
        updateNotification();
    }

    @Override
    public void notifyCustom(String message) {
        // The message is kept, so it stays shown across later state changes until another
        // notifyCustom call replaces it.
        customMessage = message;
        updateNotification();
    }

    @Override
    public void localeChanged() {
        updateNotification();
    }

    private void updateNotification() {
        var systemTray = SystemTray.get();

        // Labels are reapplied on every update, so a language change shows up in the menu and in
        // the Yes/No/OK dialog buttons on the next refresh.
        var rb = configService.getApplicationResourceBundle();
        UIManager.put("OptionPane.noButtonText", rb.getString("NO"));
        UIManager.put("OptionPane.yesButtonText", rb.getString("YES"));
        UIManager.put("OptionPane.okButtonText", rb.getString("OK"));
        menuItemStatus.setText(rb.getString("NOTIFICATION_MENU_STATUS"));
        menuItemPin.setText(rb.getString("NOTIFICATION_MENU_ENTER_PIN"));
        menuItemSettings.setText(rb.getString("NOTIFICATION_MENU_SETTINGS"));
        menuItemUserDoc.setText(rb.getString("NOTIFICATION_MENU_USER_DOC"));
        menuItemExit.setText(rb.getString("NOTIFICATION_MENU_EXIT"));

        // Custom message takes precedence over everything else
        if (customMessage != null) {
            // Shows the online icon regardless of the actual LPFR state.
            setIcon("/icon-running-online.png");
            systemTray.setStatus(customMessage);
            return;
        }

        // Local audit states take precedence over the LPFR state
        if (context.fileCommunicationService != null) {
            switch (context.fileCommunicationService.getState()) {
                case MediumPresent -> {
                    setIcon("/icon-local-audit-medium-present.png");
                    systemTray.setStatus(rb.getString("STATUS_LOCAL_AUDIT_MEDIUM_PRESENT"));
                    // The confirm dialog blocks this call until it is answered. The finally block
                    // clears the flag even if the dialog or the transfer start throws.
                    if (!dialogOpen) {
                        dialogOpen = true;
                        try {
                            var result = JOptionPane.showConfirmDialog(null, rb.getString("LOCAL_AUDIT_CONFIRM"), configService.getModel(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                            if (result == JOptionPane.YES_OPTION) {
                                // Only an explicit Yes starts the transfer; No or closing the
                                // dialog starts nothing and the method returns.
                                context.fileCommunicationService.startFileTransfer(null);
                            }
                        }
                        finally {
                            dialogOpen = false;
                        }
                    }
                    return;
                }
                case InProgress -> {
                    setIcon("/icon-local-audit-in-progress.png");
                    systemTray.setStatus(rb.getString("STATUS_LOCAL_AUDIT_IN_PROGRESS"));
                    return;
                }
                // Completed and CompletedWithErrors share one icon and differ only in their
                // message text.
                case Completed -> {
                    setIcon("/icon-local-audit-completed.png");
                    systemTray.setStatus(rb.getString("STATUS_LOCAL_AUDIT_COMPLETED"));
                    if (!dialogOpen) {
                        dialogOpen = true;
                        try {
                            JOptionPane.showMessageDialog(null, rb.getString("STATUS_LOCAL_AUDIT_COMPLETED"), configService.getModel(), JOptionPane.INFORMATION_MESSAGE);
                        }
                        finally {
                            dialogOpen = false;
                        }
                    }
                    return;
                }
                case CompletedWithErrors -> {
                    setIcon("/icon-local-audit-completed.png");
                    systemTray.setStatus(rb.getString("STATUS_LOCAL_AUDIT_COMPLETED_WITH_ERRORS"));
                    if (!dialogOpen) {
                        dialogOpen = true;
                        try {
                            JOptionPane.showMessageDialog(null, rb.getString("STATUS_LOCAL_AUDIT_COMPLETED_WITH_ERRORS"), configService.getModel(), JOptionPane.INFORMATION_MESSAGE);
                        }
                        finally {
                            dialogOpen = false;
                        }
                    }
                    return;
                }
            }
        }

        // Otherwise show the LPFR state together with alerts
        switch (lpfr.getState()) {
            case Stopped, SmartCardNotPresent -> {
                // Smart card states other than NotPresent and Inserted leave the previous status
                // text in place, while the icon still changes.
                switch (smartCardService.getState()) {
                    case NotPresent -> systemTray.setStatus(rb.getString("STATUS_SMART_CARD_NOT_PRESENT"));
                    case Inserted -> systemTray.setStatus(rb.getString("STATUS_SMART_CARD_INITIALIZATION"));
                }
                setIcon("/icon-smart-card-not-present.png");
                // The PIN item is enabled only in the PinRequired state; every other LPFR branch
                // disables it.
                menuItemPin.setEnabled(false);
            }
            case PinRequired -> {
                setIcon("/icon-pin-required.png");
                menuItemPin.setEnabled(true);
                systemTray.setStatus(rb.getString("STATUS_PIN_REQUIRED") + getAmountSumNotification());
            }
            case RunningOffline -> {
                // Critical alerts are checked before warnings, so when both exist the critical
                // icon and text win.
                if (alertService.hasAlerts(Alert.Severity.Critical)) {
                    setIcon("/icon-running-with-criticals.png");
                    menuItemPin.setEnabled(false);
                    systemTray.setStatus(rb.getString("STATUS_RUNNING_OFFLINE_CRITICALS") + getAmountSumNotification());
                }
                else if (alertService.hasAlerts(Alert.Severity.Warning)) {
                    setIcon("/icon-running-with-warnings.png");
                    menuItemPin.setEnabled(false);
                    systemTray.setStatus(rb.getString("STATUS_RUNNING_OFFLINE_WARNINGS") + getAmountSumNotification());
                }
                else {
                    setIcon("/icon-running-offline.png");
                    menuItemPin.setEnabled(false);
                    systemTray.setStatus(rb.getString("STATUS_RUNNING_OFFLINE") + getAmountSumNotification());
                }
            }
            case RunningOnline -> {
                if (alertService.hasAlerts(Alert.Severity.Critical)) {
                    setIcon("/icon-running-with-criticals.png");
                    menuItemPin.setEnabled(false);
                    systemTray.setStatus(rb.getString("STATUS_RUNNING_ONLINE_CRITICALS") + getAmountSumNotification());
                }
                else if (alertService.hasAlerts(Alert.Severity.Warning)) {
                    setIcon("/icon-running-with-warnings.png");
                    menuItemPin.setEnabled(false);
                    systemTray.setStatus(rb.getString("STATUS_RUNNING_ONLINE_WARNINGS") + getAmountSumNotification());
                }
                else {
                    setIcon("/icon-running-online.png");
                    menuItemPin.setEnabled(false);
                    systemTray.setStatus(rb.getString("STATUS_RUNNING_ONLINE") + getAmountSumNotification());
                }
            }
        }
    }

    /**
     * Builds the suffix appended to PIN and running statuses. The amount sum is formatted with
     * grouping and exactly two decimals in the application locale. For example, 1234567.5 becomes
     * " (label: 1,234,567.50)" with English symbols, or 1.234.567,50 where the locale groups with
     * dots.
     */
    private String getAmountSumNotification() {
        var rb = configService.getApplicationResourceBundle();
        BigDecimal amount = secureElementService.getAmountSumValue();
        DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getInstance(configService.getApplicationLocale());
        // The pattern fixes the digit layout, while the grouping and decimal symbols still come
        // from the locale chosen above.
        decimalFormat.applyPattern("#,##0.00");
        return " (" + rb.getString("IZNOS_ZA_ISCITAVANJE") + ": " + decimalFormat.format(amount) + ")";
    }

    private void initialize() {
        var systemTray = SystemTray.get();
        // Asks the tray library to install its JVM shutdown hook before the menu is built.
        systemTray.installShutdownHook();

        // These starting labels are replaced by resource bundle text on the first
        // updateNotification call.
        menuItemStatus = new MenuItem("Status", e -> Utils.openBrowser(configService.getWebServerBaseUrl() + "admin/status.html"));
        // Opens the same status page with a pin query; the item stays disabled until the PIN is
        // required.
        menuItemPin = new MenuItem("PIN", e -> Utils.openBrowser(configService.getWebServerBaseUrl() + "admin/status.html?pin"));
        menuItemPin.setEnabled(false);
        menuItemSettings = new MenuItem("Podešavanja", e -> Utils.openBrowser(configService.getWebServerBaseUrl() + "admin/settings.html"));
        menuItemUserDoc = new MenuItem("Uputstvo", e -> {
            // Open user documentation
            var port = URI.create(context.configService.settings.webserverAddress).getPort();
            Utils.openBrowser("http://127.0.0.1:" + port + "/doc/user/index.html");
        });
        menuItemExit = new MenuItem("Kraj rada", e -> {
            var rb = configService.getApplicationResourceBundle();
            int result = JOptionPane.showConfirmDialog(null,
                String.format(rb.getString("EXIT_CONFIRMATION"), context.themeService.getAppName()),
                rb.getString("CONFIRMATION"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE);
            // JOptionPane.OK_OPTION and YES_OPTION share the value 0, so this matches the Yes
            // button; the tray is then shut down before the JVM exits with status 0.
            if (result == JOptionPane.OK_OPTION) {
                SystemTray.get().shutdown();
                System.exit(0);
            }
        });

        // Adding components
        systemTray.getMenu().add(new JSeparator());
        systemTray.getMenu().add(menuItemStatus);
        systemTray.getMenu().add(menuItemPin);
        systemTray.getMenu().add(menuItemSettings);
        systemTray.getMenu().add(menuItemUserDoc);
        systemTray.getMenu().add(menuItemExit);
    }

    private void setIcon(String filename) {
        // A leading slash makes the name an absolute classpath resource, and try-with-resources
        // closes the stream after the image is set.
        try (InputStream is = getClass().getResourceAsStream(filename)) {
            // A missing resource only logs a warning and keeps whatever icon was shown before.
            if (is == null) {
                logger.warn("Unable to open icon file {}", filename);
            }
            else {
                SystemTray.get().setImage(is);
            }
        }
        catch (Exception e) {
            // Failures while loading or closing are logged rather than thrown, so an icon problem
            // does not abort the status update.
            logger.warn("Unable to load icon {}", filename);
        }
    }
}
