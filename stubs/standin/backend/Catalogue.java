/*
 * Part of the vendor backend stand-in (BackendServer): each device's articles, categories and
 * clients, and the fiscal receipts it sends. A kind is kept in <device>/<kind>.json with, per
 * uuid, the item as last sent and when it changed, and the time up to which the device confirmed
 * its sync; GET with sync=true answers only what changed after that. A deleted article or client
 * stays as a change with status 0, so the delete reaches the device; a deleted category (it has no
 * status) is simply gone. Receipts are kept as <device>/receipts/<invoice number>.json.
 */
package standin.backend;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

final class Catalogue {
    static final List<String> KINDS = List.of("articles", "categories", "clients");
    private static final Map<String, String> NAME_FIELDS = Map.of("articles", "name", "categories", "categoryName", "clients", "clientName");

    private final BackendServer backend;

    Catalogue(BackendServer backend) {
        this.backend = backend;
    }

    synchronized ObjectNode get(String device, String kind, boolean sync) throws IOException {
        ObjectNode stored = load(device, kind);
        Instant confirmed = Instant.parse(stored.path("confirmed").asText(Instant.EPOCH.toString()));
        Instant now = Instant.now();
        ArrayNode data = BackendServer.MAPPER.createArrayNode();
        for (JsonNode entry : stored.get("items")) {
            boolean changed = Instant.parse(entry.get("modified").asText()).isAfter(confirmed);
            if (sync ? changed : !entry.path("deleted").asBoolean()) {
                data.add(entry.get("item"));
            }
        }
        ObjectNode answer = BackendServer.answer(200, "OK").put("timestamp", now.toString());
        answer.set("data", data);
        return answer;
    }

    /**
     * Stores each item by its uuid; an item without a uuid or a name is refused on its own.
     */
    synchronized ObjectNode update(String device, String kind, JsonNode items) throws IOException {
        if (!items.isArray()) {
            return BackendServer.answer(400, "A list of " + kind + " is expected");
        }
        ObjectNode stored = load(device, kind);
        ObjectNode data = BackendServer.MAPPER.createObjectNode();
        int index = 0;
        for (JsonNode item : items) {
            String uuid = item.path("uuid").asText("");
            String key = uuid.isBlank() ? "#" + index : uuid;
            index++;
            String missing = uuid.isBlank() ? "uuid" : item.path(NAME_FIELDS.get(kind)).asText("").isBlank() ? NAME_FIELDS.get(kind) : null;
            if (missing != null) {
                ObjectNode status = data.putObject(key).put("status", 400).put("message", "Invalid item");
                status.putObject("errors").put(missing, "is required");
                continue;
            }
            ObjectNode entry = ((ObjectNode) stored.get("items")).putObject(uuid);
            entry.put("modified", Instant.now().toString());
            entry.set("item", item);
            data.putObject(key).put("status", 200).put("message", "OK");
        }
        save(device, kind, stored);
        ObjectNode answer = BackendServer.answer(200, "OK");
        answer.set("data", data);
        return answer;
    }

    synchronized ObjectNode delete(String device, String kind, String uuid) throws IOException {
        ObjectNode stored = load(device, kind);
        ObjectNode items = (ObjectNode) stored.get("items");
        JsonNode entry = items.get(uuid);
        if (entry == null || entry.path("deleted").asBoolean()) {
            return BackendServer.answer(404, "No such item in " + kind + ": " + uuid);
        }
        if (!"categories".equals(kind)) {
            ((ObjectNode) entry).put("deleted", true).put("modified", Instant.now().toString());
            ((ObjectNode) entry.get("item")).put("status", 0);
        } else {
            items.remove(uuid);
        }
        save(device, kind, stored);
        return BackendServer.answer(200, "Deleted");
    }

    /**
     * Confirms the sync of each kind named, up to the timestamp its GET answered.
     */
    synchronized ObjectNode confirm(String device, JsonNode body) throws IOException {
        int confirmed = 0;
        for (String kind : KINDS) {
            String timestamp = body.path(kind + "LastSync").asText(null);
            if (timestamp != null) {
                try {
                    Instant.parse(timestamp);
                } catch (DateTimeParseException e) {
                    return BackendServer.answer(400, "Invalid " + kind + "LastSync: " + timestamp);
                }
                ObjectNode stored = load(device, kind);
                stored.put("confirmed", timestamp);
                save(device, kind, stored);
                confirmed++;
            }
        }
        return confirmed > 0 ? BackendServer.answer(200, "Sync confirmed") : BackendServer.answer(400, "Nothing to confirm");
    }

    /**
     * Keeps each fiscal receipt under its invoice number; a batch with a receipt lacking one is
     * refused whole.
     */
    synchronized ObjectNode receipts(String device, JsonNode body) throws IOException {
        if (!body.isArray()) {
            return BackendServer.answer(400, "A list of receipts is expected");
        }
        for (JsonNode receipt : body) {
            if (receipt.path("invoiceResponse").path("invoiceNumber").asText("").isBlank()) {
                return BackendServer.answer(400, "Receipt without invoiceResponse.invoiceNumber");
            }
        }
        Path folder = Files.createDirectories(backend.deviceFolder(device).resolve("receipts"));
        for (JsonNode receipt : body) {
            String number = receipt.get("invoiceResponse").get("invoiceNumber").asText().replaceAll("[^A-Za-z0-9_-]", "_");
            BackendServer.MAPPER.writerWithDefaultPrettyPrinter().writeValue(folder.resolve(number + ".json").toFile(), receipt);
        }
        return BackendServer.answer(200, body.size() + " receipts stored");
    }

    private ObjectNode load(String device, String kind) throws IOException {
        Path file = backend.deviceFolder(device).resolve(kind + ".json");
        if (Files.exists(file)) {
            return (ObjectNode) BackendServer.MAPPER.readTree(file.toFile());
        }
        ObjectNode stored = BackendServer.MAPPER.createObjectNode();
        stored.putObject("items");
        return stored;
    }

    private void save(String device, String kind, ObjectNode stored) throws IOException {
        BackendServer.MAPPER.writerWithDefaultPrettyPrinter().writeValue(backend.deviceFolder(device).resolve(kind + ".json").toFile(), stored);
    }
}
