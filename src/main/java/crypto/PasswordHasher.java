package crypto;

import annotations.NotNull;
import annotations.Nullable;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Hashes control center passwords: the hex SHA-256 of the salt (the username) followed by the
 * password, the form the settings hold.
 */
public class PasswordHasher {

    public @NotNull String hash(final @NotNull String password, final @NotNull String salt) {
        return Hashing.sha256().hashString(salt + password, StandardCharsets.UTF_8).toString();
    }

    public boolean matches(final @NotNull String passwordHash, final @Nullable String knownHash) {
        return knownHash != null && MessageDigest.isEqual(
                passwordHash.getBytes(StandardCharsets.UTF_8),
                knownHash.toLowerCase().getBytes(StandardCharsets.UTF_8));
    }
}
