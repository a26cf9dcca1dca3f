/*
 * Part of the vendor backend stand-in (BackendServer): the search in the National Bank of
 * Serbia's registers of companies and of their bank accounts, over nbs.json beside this file
 * (made-up companies, each with its accounts "bank-number-control"). Text criteria match a part
 * of the value ignoring case, ids match whole, account parts match as numbers; from and to page
 * the hits (from inclusive, to exclusive). A search with no criterion is refused.
 */
package standin.backend;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

final class NbsRegister {
    private static final int PAGE = 100;
    private static final List<String> ACCOUNT_FIELDS = List.of("statusId", "blockadeStatusId", "typeId", "legalUserTypeId");

    private final JsonNode companies;

    NbsRegister() throws IOException {
        try (InputStream in = NbsRegister.class.getResourceAsStream("nbs.json")) {
            companies = BackendServer.MAPPER.readTree(in).get("companies");
        }
    }

    ObjectNode companies(JsonNode filter) {
        if (!hasCriterion(filter, "name", "city", "taxId", "registrationId")) {
            return BackendServer.answer(400, "At least one search criterion is required");
        }
        List<JsonNode> hits = new ArrayList<>();
        for (JsonNode company : companies) {
            if ((contains(company, "name", filter) || contains(company, "shortName", filter)) && contains(company, "city", filter)
                    && equal(company, "taxId", filter) && equal(company, "registrationId", filter)) {
                ObjectNode hit = company.deepCopy();
                hit.remove(List.of("accounts", "activityCode", "municipalityCode"));
                hits.add(hit);
            }
        }
        return page(filter, hits, "companies");
    }

    ObjectNode accounts(JsonNode filter) {
        if (!hasCriterion(filter, "registrationId", "taxId", "bankCode", "accountNumber", "controlNumber", "name", "city")) {
            return BackendServer.answer(400, "At least one search criterion is required");
        }
        List<JsonNode> hits = new ArrayList<>();
        for (JsonNode company : companies) {
            if (!contains(company, "name", filter) || !contains(company, "city", filter)
                    || !equal(company, "taxId", filter) || !equal(company, "registrationId", filter)) {
                continue;
            }
            for (JsonNode account : company.get("accounts")) {
                String[] parts = account.get("account").asText().split("-");
                ObjectNode hit = BackendServer.MAPPER.createObjectNode().put("account", account.get("account").asText())
                        .put("bankCode", parts[0]).put("accountNumber", parts[1]).put("controlNumber", parts[2]);
                if (!sameNumber(hit, "bankCode", filter) || !sameNumber(hit, "accountNumber", filter) || !sameNumber(hit, "controlNumber", filter)) {
                    continue;
                }
                for (Map.Entry<String, String> field : Map.of("companyName", "name", "registrationId", "registrationId", "taxId", "taxId",
                        "address", "address", "city", "city", "municipalityCode", "municipalityCode", "activityCode", "activityCode",
                        "municipalityName", "municipality", "activityName", "activityName").entrySet()) {
                    hit.set(field.getKey(), company.get(field.getValue()));
                }
                for (String field : ACCOUNT_FIELDS) {
                    hit.set(field, account.get(field));
                }
                hits.add(hit);
            }
        }
        return page(filter, hits, "accounts");
    }

    private static ObjectNode page(JsonNode filter, List<JsonNode> hits, String name) {
        int from = Math.max(0, filter.path("from").asInt(0));
        int to = Math.min(hits.size(), filter.hasNonNull("to") ? filter.get("to").asInt() : from + PAGE);
        ObjectNode answer = BackendServer.answer(200, "OK");
        ObjectNode data = answer.putObject("data").put("count", hits.size());
        ArrayNode list = data.putArray(name);
        for (int i = from; i < to; i++) {
            list.add(hits.get(i));
        }
        return answer;
    }

    private static boolean hasCriterion(JsonNode filter, String... fields) {
        for (String field : fields) {
            if (!criterion(filter, field).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private static String criterion(JsonNode filter, String field) {
        return filter.path(field).asText("").trim();
    }

    private static boolean contains(JsonNode item, String field, JsonNode filter) {
        String wanted = criterion(filter, "shortName".equals(field) ? "name" : field).toLowerCase();
        return item.path(field).asText("").toLowerCase().contains(wanted);
    }

    private static boolean equal(JsonNode item, String field, JsonNode filter) {
        String wanted = criterion(filter, field);
        return wanted.isEmpty() || wanted.equals(item.path(field).asText());
    }

    private static boolean sameNumber(JsonNode item, String field, JsonNode filter) {
        String wanted = criterion(filter, field).replaceFirst("^0+(?=.)", "");
        return wanted.isEmpty() || wanted.equals(item.get(field).asText().replaceFirst("^0+(?=.)", ""));
    }
}
