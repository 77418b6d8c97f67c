/*
 * An abstract table column that presents instruction-counter values as numbers, holding its
 * counter source, title and title tooltip for its whole life. Visitors are routed to the number
 * display path by passing this column back to them. A per-value tooltip is built in three steps:
 * the row value is validated and mapped, the mapped value is turned into a number, and the
 * subclass formats both. If either step yields null, the generic title tooltip is used instead.
 */
package com.belbelio.streamline.report.model.icounters.impl;

import com.belbelio.streamline.report.model.icounters.IInstructionCounterColumnDisplayTypeVisitor;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterNumberColumn;
import com.belbelio.streamline.report.model.icounters.IInstructionCounterSource;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public abstract class InstructionCounterNumberColumn<T> implements IInstructionCounterNumberColumn<T> {

    private final @NonNull IInstructionCounterSource instructionCounterSource;
    private final @NonNull String title;
    private final @NonNull String tooltip;

    public InstructionCounterNumberColumn(@NonNull IInstructionCounterSource instructionCounterSource,
            @NonNull String title, @NonNull String tooltip) {
        this.title = title;
        this.tooltip = tooltip;
        this.instructionCounterSource = instructionCounterSource;
    }

    @Override
    public <U, R, E extends Throwable> R acceptDisplayTypeVisitor(
            @NonNull IInstructionCounterColumnDisplayTypeVisitor<T, U, R, E> visitor, U data) throws E {
        // Double dispatch: the visitor always gets its number-display callback with this column
        // and the caller's data passed through unchanged, and the result and exception types are
        // the visitor's.
        return visitor.displayAsNumber(data, this);
    }

    @Override
    public @NonNull IInstructionCounterSource getInstructionCounterSource() {
        return instructionCounterSource;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final @NonNull String getTitle() {
        return title;
    }

    @Override
    public final @NonNull String getTitleTooltip() {
        return tooltip;
    }

    @Override
    public final @NonNull String getValueTooltip(@NonNull T value) {
        @Nullable
        T mappedValue = validateAndMapValue(value);
        // A null here means the subclass chose to stop, so the column's fixed tooltip stands in
        // for a value-specific one.
        if (mappedValue == null) {
            return getTitleTooltip();
        }

        @Nullable
        Long v = mapToNumber(mappedValue);
        // Checked before the call below because the boxed Long is unboxed to a long there and
        // would throw on null.
        if (v == null) {
            return getTitleTooltip();
        }
        return makeValueTooltip(mappedValue, v);
    }

    /**
     * Receives the value already returned by validateAndMapValue, not the raw row value, together
     * with its non-null numeric form.
     */
    protected abstract @NonNull String makeValueTooltip(@NonNull T value, long number);

    /**
     * @return <code>null</code> if we should stop computing the tooltip
     */
    protected @Nullable T validateAndMapValue(@NonNull T rowValue) {
        // The default keeps every value unchanged; overrides may substitute another value or
        // return null to fall back to the title tooltip.
        return rowValue;
    }

}
