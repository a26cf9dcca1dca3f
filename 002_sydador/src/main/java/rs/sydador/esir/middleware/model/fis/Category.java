/*
 * Holds one article category bound from JSON; position and articlesCount are boxed Integers, so
 * absent values stay null, and unknown properties are ignored.
 */
package rs.sydador.esir.middleware.model.fis;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Category {

    public String uuid;
    public String parentUuid;
    public String categoryName;
    public Integer position;
    public String color;
    public String externalId;
    public Integer articlesCount;

}
