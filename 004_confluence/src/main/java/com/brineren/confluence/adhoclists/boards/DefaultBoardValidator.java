/*
 * Validates board definitions before they are used, and checks only LABEL boards. For those it
 * walks every container in every column of every row, and records an error with a localised
 * message for each container key whose labels cannot be parsed. isValidLabels splits a key into
 * label strings and checks each one with the platform label parser for the current user.
 */
package com.brineren.confluence.adhoclists.boards;

import com.atlassian.confluence.labels.LabelParser;
import com.atlassian.confluence.labels.ParsedLabelName;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.brineren.confluence.boards.model.Board;
import com.brineren.confluence.boards.model.Container;
import com.brineren.confluence.boards.model.LabelContainer;
import com.brineren.confluence.boards.util.BoardUtils;

import java.util.HashSet;
import java.util.Set;

public class DefaultBoardValidator implements BoardValidator {

	protected I18NBeanFactory i18nBeanFactory;

	public DefaultBoardValidator(I18NBeanFactory i18nBeanFactory) {
		this.i18nBeanFactory = i18nBeanFactory;
	}
	
	@Override
	public Set<BoardValidationError> validate(Board board) {
		
		// Other board types always pass and get an empty error set.
		if (Board.Type.LABEL.equals(board.getType())) {
			return validateLabelBoard(board);
		}
		
		return new HashSet<BoardValidationError>();
	}
	
	protected Set<BoardValidationError> validateLabelBoard(Board board) {
		
		Set<BoardValidationError> errors = new HashSet<BoardValidationError>();
				
		for (Board.Row r: board.getRows()) {

			for (Board.Column c : r.getColumns()) {
				
				for (Container container : c.getContainers()) {
					
					// The container key is the label text, so it is used both to check validity
					// and to name the failing container.
					if (!isValidLabels(container.getKey())) {
						
						errors.add( new BoardValidationError(container.getKey(), i18nBeanFactory.getI18NBean().getText("adhoclists.boards.designer.error.invalid-label")));
					}
				}
			}
		}
		
		return errors;
	}

	@Override
	public boolean isValidLabels(String labels) {
		
		// Wrapping the key in a LabelContainer splits it into separate label strings.
		LabelContainer lcarry = new LabelContainer(new Container(labels));
		for (String labelString : lcarry.getLabelStringList()) {
			
			String labelTextToParse = labelString;
			
			// An "@name" entry stands for a user, so the user's personal page label is checked in
			// its place.
			if (labelString.startsWith("@")) {
				String username = labelString.substring(1);
				labelTextToParse = BoardUtils.getPersonalPageLabelFromUsername(username);
			}
									
			ParsedLabelName parsedLabelName = LabelParser.parse(labelTextToParse, AuthenticatedUserThreadLocal.get());
			
			// The first label that cannot be parsed fails the whole key; a key with no labels
			// passes.
			if (parsedLabelName == null) {
				return false;
			}			
		}
		
		return true;
	}
}
