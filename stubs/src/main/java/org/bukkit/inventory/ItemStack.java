// Stand-in for the Paper server API: a stack of items with its meta. It round-trips through its
// three stored forms: serializeAsBytes, serialize (a map), and Java serialization.
package org.bukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Every stack, air included, carries a Meta, and isSimilar compares type and the two metas'
 * serialize maps, ignoring amount.
 */
public class ItemStack implements Serializable, Cloneable {

    private final Material type;
    private int amount;
    private Meta meta = new Meta();

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }

    public int getAmount() { return amount; }

    public int getMaxStackSize() { return type.getMaxStackSize(); }

    /** A copy of the meta; air has none. */
    public ItemMeta getItemMeta() { return type.isAir() ? null : meta.clone(); }

    /**
     * A null meta throws here, where Bukkit resets the item to no meta.
     */
    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = ((Meta) itemMeta).clone();
        return true;
    }

    public Map<Enchantment, Integer> getEnchantments() { return new LinkedHashMap<>(meta.enchants); }

    public int getEnchantmentLevel(Enchantment enchantment) { return meta.enchants.getOrDefault(enchantment, 0); }

    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && meta.serialize().equals(other.meta.serialize());
    }

    /** Stand-in helper: a copy holding the given amount, or null for none. */
    public ItemStack withAmount(int newAmount) {
        if (newAmount <= 0) return null;
        ItemStack copy = clone();
        copy.amount = newAmount;
        return copy;
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return type + " x" + amount + (meta.name != null ? " \"" + meta.name + "\"" : "")
                + (meta.enchants.isEmpty() ? "" : " " + meta.enchants);
    }

    /**
     * Bukkit leaves amount out when it is 1, adds a data version under v and stores meta as an
     * ItemMeta object; here amount is always written and meta is a plain map, omitted when empty.
     */
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type.name());
        map.put("amount", amount);
        Map<String, Object> metaMap = meta.serialize();
        if (!metaMap.isEmpty()) map.put("meta", metaMap);
        return map;
    }

    @SuppressWarnings("unchecked")
    public static ItemStack deserialize(Map<String, Object> map) {
        ItemStack item = new ItemStack(Material.valueOf((String) map.get("type")),
                map.get("amount") instanceof Number n ? n.intValue() : 1);
        if (map.get("meta") instanceof Map<?, ?> metaMap) item.meta = Meta.deserialize((Map<String, Object>) metaMap);
        return item;
    }

    /**
     * Java serialization of this object, not the versioned item data a server writes, so these
     * bytes and a server's cannot be read by the other.
     */
    public byte[] serializeAsBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(this);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    public static ItemStack deserializeBytes(byte[] bytes) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return (ItemStack) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("Not an item: " + e.getMessage(), e);
        }
    }

    /** The meta of every item; it is damageable, as on a server. */
    static final class Meta implements Damageable, Serializable, Cloneable {

        private String name;
        private List<String> lore;
        private Integer customModelData;
        private boolean unbreakable;
        private int damage;
        private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
        private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();

        @Override public boolean hasDisplayName() { return name != null; }
        @Override public String getDisplayName() { return name; }
        @Override public void setDisplayName(String name) { this.name = name; }
        @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }
        @Override public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
        @Override public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }
        @Override public boolean hasCustomModelData() { return customModelData != null; }
        /**
         * With no custom model data, unboxing null throws NullPointerException, where a server
         * throws IllegalStateException.
         */
        @Override public int getCustomModelData() { return customModelData; }
        @Override public void setCustomModelData(Integer data) { customModelData = data; }
        @Override public boolean isUnbreakable() { return unbreakable; }
        @Override public void setUnbreakable(boolean unbreakable) { this.unbreakable = unbreakable; }
        @Override public int getDamage() { return damage; }
        @Override public void setDamage(int damage) { this.damage = damage; }
        @Override public boolean hasItemFlag(ItemFlag flag) { return flags.contains(flag); }
        @Override public void addItemFlags(ItemFlag... added) { flags.addAll(List.of(added)); }

        /**
         * ignoreLevelRestriction is ignored, so no level is ever refused, where a server rejects
         * an out-of-range level unless told to ignore the limit.
         */
        @Override
        public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
            return !Objects.equals(enchants.put(enchantment, level), level);
        }

        @Override
        public Meta clone() {
            try {
                Meta copy = (Meta) super.clone();
                copy.lore = getLore();
                copy.flags = EnumSet.copyOf(flags);
                copy.enchants = new LinkedHashMap<>(enchants);
                return copy;
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }

        Map<String, Object> serialize() {
            Map<String, Object> map = new LinkedHashMap<>();
            if (name != null) map.put("display-name", name);
            if (hasLore()) map.put("lore", getLore());
            if (customModelData != null) map.put("custom-model-data", customModelData);
            if (unbreakable) map.put("unbreakable", true);
            if (damage != 0) map.put("damage", damage);
            if (!flags.isEmpty()) map.put("flags", flags.stream().map(Enum::name).toList());
            if (!enchants.isEmpty()) {
                Map<String, Object> levels = new LinkedHashMap<>();
                enchants.forEach((enchantment, level) -> levels.put(enchantment.name(), level));
                map.put("enchants", levels);
            }
            return map;
        }

        @SuppressWarnings("unchecked")
        static Meta deserialize(Map<String, Object> map) {
            Meta meta = new Meta();
            meta.name = (String) map.get("display-name");
            meta.setLore((List<String>) map.get("lore"));
            meta.customModelData = (Integer) map.get("custom-model-data");
            meta.unbreakable = Boolean.TRUE.equals(map.get("unbreakable"));
            meta.damage = map.get("damage") instanceof Number n ? n.intValue() : 0;
            for (Object flag : (List<?>) map.getOrDefault("flags", List.of())) meta.flags.add(ItemFlag.valueOf(flag.toString()));
            ((Map<String, Object>) map.getOrDefault("enchants", Map.of())).forEach((enchantment, level) ->
                    meta.enchants.put(Enchantment.valueOf(enchantment), ((Number) level).intValue()));
            return meta;
        }
    }
}
