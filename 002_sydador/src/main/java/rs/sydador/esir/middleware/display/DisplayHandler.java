/*
 * Base class for display backends. The constructor takes the locale, resource bundle and config
 * from the Context and prepares three number formats that subclasses share. Subclasses list the
 * devices they can drive, react to display events and release their resources in close.
 */
package rs.sydador.esir.middleware.display;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import rs.sydador.esir.middleware.model.pos.DisplayEvent;
import rs.sydador.esir.middleware.service.ConfigService;
import rs.sydador.esir.middleware.system.Context;

public abstract class DisplayHandler {

    /**
     * Both constants hold the same value as the name of the ConnectionType.Internal enum constant.
     */
    public static final String DEVICE_INTERNAL = "Internal";
    public static final String PROTOCOL_INTERNAL = "Internal";

    protected final ConfigService configService;
    protected final Locale locale;
    protected final ResourceBundle rb;
    protected final DecimalFormat decimalFormat;
    protected final DecimalFormat decimalFormatQty;
    protected final DecimalFormat decimalFormatPercent;

    public DisplayHandler(Context context) {
        this.configService = context.configService;
        this.locale = context.configService.getApplicationLocale();
        this.rb = context.configService.getApplicationResourceBundle();
        this.decimalFormat = (DecimalFormat) DecimalFormat.getInstance(locale);
        this.decimalFormatQty = (DecimalFormat) DecimalFormat.getInstance(locale);
        this.decimalFormatPercent = (DecimalFormat) DecimalFormat.getInstance(locale);
        // For a locale using a comma for grouping and a dot for decimals, 1234.5 becomes
        // "1,234.50"; the locale decides the actual separators.
        this.decimalFormat.applyPattern("#,##0.00");
        // Quantities show up to three decimals with no padding, for example 2.5 becomes "2.5" and
        // 3 becomes "3".
        this.decimalFormatQty.applyPattern("#,##0.###");
        // No grouping and up to two decimals, so 20 becomes "20" and 12.5 becomes "12.5".
        this.decimalFormatPercent.applyPattern("0.##");
    }

    public abstract List<DisplayDevice> getAvailableDevices();
    public abstract void processEvent(DisplayEvent displayEvent);
    public abstract void close();
    public int getRefreshIntervalSeconds() {
        // The base returns the largest int, and subclasses override it to ask for a shorter
        // refresh interval.
        return Integer.MAX_VALUE;
    }

}
