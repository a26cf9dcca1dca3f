/*
 * Maps a report type and output format to the class that generates it and instantiates that class
 * by reflection. The static block fills a table keyed by the two names joined. getInstance looks
 * up the request's pair and calls that class's (Context, ReportRequest) constructor, giving a new
 * report object on each call. The csv entries point at the same classes as the xlsx entries, so
 * those classes serve both formats.
 */
package rs.sydador.esir.middleware.financial;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import rs.sydador.esir.middleware.model.financial.ReportRequest;
import rs.sydador.esir.middleware.system.Context;

public class ReportFactory {

    public enum Type {
        ReportSummary,
        ReportByTax,
        ReportByArticles,
        ReportByCashiers,
        ReportTransactions
    }

    public enum Format {
        png,
        csv,
        xlsx
    }

    // Keyed by report type name followed by format name
    private static final Map<String, Class<? extends Report>> generators = new HashMap<>();

    static {
        generators.put(Type.ReportSummary.name() + Format.png.name(), ReportSummaryPng.class);
        generators.put(Type.ReportByTax.name() + Format.png.name(), ReportByTaxPng.class);
        generators.put(Type.ReportByArticles.name() + Format.png.name(), ReportByArticlesPng.class);
        generators.put(Type.ReportByCashiers.name() + Format.png.name(), ReportByCashiersPng.class);

        generators.put(Type.ReportSummary.name() + Format.xlsx.name(), ReportSummaryXlsx.class);
        generators.put(Type.ReportByTax.name() + Format.xlsx.name(), ReportByTaxXlsx.class);
        generators.put(Type.ReportByArticles.name() + Format.xlsx.name(), ReportByArticlesXlsx.class);
        generators.put(Type.ReportByCashiers.name() + Format.xlsx.name(), ReportByCashiersXlsx.class);
        generators.put(Type.ReportTransactions.name() + Format.xlsx.name(), ReportTransactionsXlsx.class);

        generators.put(Type.ReportSummary.name() + Format.csv.name(), ReportSummaryXlsx.class);
        generators.put(Type.ReportByTax.name() + Format.csv.name(), ReportByTaxXlsx.class);
        generators.put(Type.ReportByArticles.name() + Format.csv.name(), ReportByArticlesXlsx.class);
        generators.put(Type.ReportByCashiers.name() + Format.csv.name(), ReportByCashiersXlsx.class);
        generators.put(Type.ReportTransactions.name() + Format.csv.name(), ReportTransactionsXlsx.class);
    }

    /**
     * Example: a request with type name ReportByTax and format name png looks up "ReportByTaxpng"
     * and builds ReportByTaxPng. A pair with no entry, such as ReportTransactions with png, gets
     * null from the map and throws a NullPointerException outside the catch. Reflection errors,
     * including any exception thrown inside the report's constructor, are rethrown unchecked.
     */
    public static Report getInstance(Context context, ReportRequest reportRequest) {
        try {
            return generators.get(reportRequest.type.name() + reportRequest.format.name()).getDeclaredConstructor(Context.class, ReportRequest.class).newInstance(context, reportRequest);
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

}
