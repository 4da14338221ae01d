package com.github.tallanex.sctp.association;

import com.github.tallanex.sctp.LifecycleId;

import java.time.Duration;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

/**
 * Options that control sending a single message.
 *
 * @param unordered         whether the message can be delivered out of order
 * @param lifetime          the maximum lifetime of the message
 * @param maxRetransmissions the maximum number of retransmissions
 * @param lifecycleId       the lifecycle identifier of the message
 */
public record SendOptions(boolean unordered,
                          Optional<Duration> lifetime,
                          OptionalInt maxRetransmissions,
                          Optional<LifecycleId> lifecycleId) {
    private static final SendOptions DEFAULTS =
            new SendOptions(false, Optional.empty(), OptionalInt.empty(), Optional.empty());

    /**
     * Validates invariants shared by every SendOptions instance.
     */
    public SendOptions {
        Objects.requireNonNull(lifetime, "lifetime");
        Objects.requireNonNull(maxRetransmissions, "maxRetransmissions");
        Objects.requireNonNull(lifecycleId, "lifecycleId");

        if (lifetime.isPresent() && lifetime.get().isNegative()) {
            throw new IllegalArgumentException("lifetime must not be negative: " + lifetime.get());
        }

        if (maxRetransmissions.isPresent()
                && (maxRetransmissions.getAsInt() < 0 || maxRetransmissions.getAsInt() > 0xFFFF)) {
            throw new IllegalArgumentException("maxRetransmissions must be an unsigned 16-bit integer: "
                    + maxRetransmissions.getAsInt());
        }
    }

    /**
     * Returns send options populated with default values: ordered delivery
     * with no lifetime or retransmission limit and no lifecycle id.
     *
     * @return default send options
     */
    public static SendOptions defaults() {
        return DEFAULTS;
    }

    /**
     * Creates a builder pre-populated with the default values.
     *
     * @return a builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Fluent builder for {@link SendOptions}. Obtain one from {@link SendOptions#builder()}.
     */
    public static final class Builder {
        private boolean unordered = false;
        private Optional<Duration> lifetime = Optional.empty();
        private OptionalInt maxRetransmissions = OptionalInt.empty();
        private Optional<LifecycleId> lifecycleId = Optional.empty();

        private Builder() {
        }

        public Builder unordered(boolean unordered) {
            this.unordered = unordered;
            return this;
        }

        public Builder lifetime(Duration lifetime) {
            this.lifetime = Optional.of(lifetime);
            return this;
        }

        public Builder maxRetransmissions(int maxRetransmissions) {
            this.maxRetransmissions = OptionalInt.of(maxRetransmissions);
            return this;
        }

        public Builder lifecycleId(LifecycleId lifecycleId) {
            this.lifecycleId = Optional.of(lifecycleId);
            return this;
        }

        public SendOptions build() {
            return new SendOptions(unordered, lifetime, maxRetransmissions, lifecycleId);
        }
    }
}
