/*
 * Keeps named punishment templates in a map keyed by lower-cased name, and seeds three defaults at
 * construction. Lookups, additions and removals all lower-case the given name, so names are
 * case-insensitive. Adding under an existing name replaces that template.
 */
package dev.zentetix.craftersban.managers;

import dev.zentetix.craftersban.models.PunishmentTemplate;
import dev.zentetix.craftersban.models.PunishmentType;

import java.util.HashMap;
import java.util.Map;

public class TemplateManager {

    private Map<String, PunishmentTemplate> templates = new HashMap<>();

    public TemplateManager() {
        loadDefaultTemplates();
    }

    private void loadDefaultTemplates() {
        // Keys are already lower case, so they match the lower-cased names used by getTemplate.
        templates.put("spam", new PunishmentTemplate("Spam", PunishmentType.MUTE, 3600000L, "Spam en chat"));
        templates.put("insultos", new PunishmentTemplate("Insultos", PunishmentType.MUTE, 7200000L, "Uso de lenguaje inapropiado"));
        templates.put("hacks", new PunishmentTemplate("Hacks", PunishmentType.BAN, -1L, "Uso de cheats/hacks"));
    }

    public PunishmentTemplate getTemplate(String name) {
        // A null name throws here, and toLowerCase uses the default locale.
        return templates.get(name.toLowerCase());
    }

    public void addTemplate(String name, PunishmentTemplate template) {
        templates.put(name.toLowerCase(), template);
    }

    public void removeTemplate(String name) {
        templates.remove(name.toLowerCase());
    }

    public Map<String, PunishmentTemplate> getAllTemplates() {
        // Returns a shallow copy, so adding or removing keys in it leaves the stored map
        // unchanged, while the template objects themselves are shared.
        return new HashMap<>(templates);
    }
}
