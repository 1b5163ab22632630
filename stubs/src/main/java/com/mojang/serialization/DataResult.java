// Stand-in for Mojang's DataFixerUpper (not served by any registry): the outcome of encoding or decoding, a value or an error.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

/**
 * Either a value ({@link Success}) or an error message with perhaps a partial value
 * ({@link Error}).
 */
public sealed interface DataResult<R> permits DataResult.Success, DataResult.Error {

    static <R> DataResult<R> success(R result) {
        return new Success<>(result);
    }

    static <R> DataResult<R> error(Supplier<String> message) {
        return new Error<>(message, Optional.empty());
    }

    /** An error that still produced {@code partial}. */
    static <R> DataResult<R> error(Supplier<String> message, R partial) {
        return new Error<>(message, Optional.ofNullable(partial));
    }

    /** The value of a success; empty for an error. */
    Optional<R> result();

    /** The error, or empty for a success. */
    Optional<Error<R>> error();

    /** The value, or an error's partial value after passing its message to {@code onError}. */
    Optional<R> resultOrPartial(Consumer<String> onError);

    /** The value; an error passes its message to {@code onError} and becomes a success if it has a partial value. */
    DataResult<R> promotePartial(Consumer<String> onError);

    <T> DataResult<T> map(Function<? super R, ? extends T> function);

    <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> function);

    DataResult<R> mapError(UnaryOperator<String> function);

    /** The value, or throws what {@code exception} makes of the error message. */
    <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E;

    /** The value, or throws {@link IllegalStateException} with the error message. */
    default R getOrThrow() {
        return getOrThrow(IllegalStateException::new);
    }

    default boolean isSuccess() {
        return this instanceof Success;
    }

    default boolean isError() {
        return this instanceof Error;
    }

    /** A value. */
    record Success<R>(R value) implements DataResult<R> {
        @Override
        public Optional<R> result() {
            return Optional.ofNullable(value);
        }

        @Override
        public Optional<Error<R>> error() {
            return Optional.empty();
        }

        @Override
        public Optional<R> resultOrPartial(Consumer<String> onError) {
            return Optional.ofNullable(value);
        }

        @Override
        public DataResult<R> promotePartial(Consumer<String> onError) {
            return this;
        }

        @Override
        public <T> DataResult<T> map(Function<? super R, ? extends T> function) {
            return new Success<>(function.apply(value));
        }

        @Override
        public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> function) {
            return function.apply(value);
        }

        @Override
        public DataResult<R> mapError(UnaryOperator<String> function) {
            return this;
        }

        @Override
        public <E extends Throwable> R getOrThrow(Function<String, E> exception) {
            return value;
        }
    }

    /** An error message, made on demand, and maybe a partial value. */
    record Error<R>(Supplier<String> messageSupplier, Optional<R> partialValue) implements DataResult<R> {
        public String message() {
            return messageSupplier.get();
        }

        @Override
        public Optional<R> result() {
            return Optional.empty();
        }

        @Override
        public Optional<Error<R>> error() {
            return Optional.of(this);
        }

        @Override
        public Optional<R> resultOrPartial(Consumer<String> onError) {
            onError.accept(message());
            return partialValue;
        }

        @Override
        public DataResult<R> promotePartial(Consumer<String> onError) {
            onError.accept(message());
            return partialValue.<DataResult<R>>map(Success::new).orElse(this);
        }

        @Override
        public <T> DataResult<T> map(Function<? super R, ? extends T> function) {
            return new Error<>(messageSupplier, partialValue.map(function));
        }

        @Override
        public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> function) {
            if (partialValue.isEmpty()) {
                return new Error<>(messageSupplier, Optional.empty());
            }
            DataResult<T> next = function.apply(partialValue.get());
            if (next instanceof Error<T> failed) {
                return new Error<>(() -> message() + "; " + failed.message(), failed.partialValue());
            }
            return new Error<>(messageSupplier, next.result());
        }

        @Override
        public DataResult<R> mapError(UnaryOperator<String> function) {
            return new Error<>(() -> function.apply(message()), partialValue);
        }

        @Override
        public <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E {
            throw exception.apply(message());
        }

        @Override
        public String toString() {
            return "DataResult.Error[" + message() + "]" + partialValue.map(value -> ": " + value).orElse("");
        }
    }
}
