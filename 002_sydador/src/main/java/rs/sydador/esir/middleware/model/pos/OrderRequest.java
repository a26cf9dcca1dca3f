package rs.sydador.esir.middleware.model.pos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import rs.sydador.esir.middleware.model.inventory.Article;

/**
 * A HORECA order: the articles for the kitchen and for the bar each go on their own slip. With
 * print false the slips are only rendered.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrderRequest {
    public String position;
    public String cashier;
    /**
     * Defaults to true, so a request that leaves print out prints the slips.
     */
    public boolean print = true;
    public List<Article> articlesForKitchen;
    public List<Article> articlesForBar;
}
