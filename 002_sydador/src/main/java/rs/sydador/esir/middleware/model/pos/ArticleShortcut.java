package rs.sydador.esir.middleware.model.pos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

import rs.sydador.esir.middleware.model.fis.Article;

/**
 * A tile on the sales screen: it points at an article (or a category) by uuid, or carries only a
 * name. parentId nests tiles; a null parentId is the top level. id and parentId are boxed so they
 * can be absent.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ArticleShortcut {
    public Integer id;
    public String articleUuid;
    public Integer parentId;
    /**
     * Primitive int: a position missing from JSON reads as 0, unlike the boxed id and parentId.
     */
    public int position;
    public String name;
    public String color;
    public String imageUrl;
    /**
     * Null when the client leaves it out.
     */
    public BigDecimal quantity;

    /**
     * The linked article, filled in when shortcuts are listed; never stored.
     */
    public Article article;
}
