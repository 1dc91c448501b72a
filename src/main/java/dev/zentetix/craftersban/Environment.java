package dev.zentetix.craftersban;

/**
 * The possible runtime environments CraftersBan runs in.
 * <ul>
 *   <li>{@link #BACKEND} – Paper / Spigot backend server</li>
 *   <li>{@link #BUNGEECORD} – BungeeCord proxy</li>
 *   <li>{@link #VELOCITY} – Velocity proxy</li>
 * </ul>
 */
public enum Environment {
    /**
     * The value reported on a Paper or Spigot server when no proxy API is found.
     */
    BACKEND,
    BUNGEECORD,
    VELOCITY
}
