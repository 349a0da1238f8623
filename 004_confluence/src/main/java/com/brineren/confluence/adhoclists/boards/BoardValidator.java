package com.brineren.confluence.adhoclists.boards;

import com.brineren.confluence.boards.model.Board;

import java.util.Objects;
import java.util.Set;

/**
 * Checks a board definition before it is stored or shown.
 */
public interface BoardValidator {

    /**
     * @return the errors found, empty when the board is valid
     */
    Set<BoardValidationError> validate(Board board);

    /**
     * @return whether every label of the comma-separated list can be parsed
     */
    boolean isValidLabels(String labels);

    /**
     * An error of one part of a board (key = the container key), with its message for the user.
     */
    class BoardValidationError {
        private final String key;
        private final String errorMessage;

        public BoardValidationError(String key, String errorMessage) {
            this.key = key;
            this.errorMessage = errorMessage;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof BoardValidationError)) {
                return false;
            }
            BoardValidationError other = (BoardValidationError) o;
            return Objects.equals(key, other.key) && Objects.equals(errorMessage, other.errorMessage);
        }

        @Override
        public int hashCode() {
            return Objects.hash(key, errorMessage);
        }
    }
}
