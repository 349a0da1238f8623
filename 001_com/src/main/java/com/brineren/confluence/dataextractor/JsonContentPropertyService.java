package com.brineren.confluence.dataextractor;

import com.atlassian.confluence.api.model.JsonString;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.JsonContentProperty;
import com.atlassian.confluence.api.model.validation.ValidationError;
import com.atlassian.confluence.api.model.validation.ValidationResult;
import com.atlassian.confluence.api.service.content.ContentPropertyService;
import com.atlassian.confluence.spring.transaction.interceptor.TransactionalHostContextAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class JsonContentPropertyService {
	private static final Logger log = LoggerFactory.getLogger(JsonContentPropertyService.class);
	private final TransactionalHostContextAccessor transactionalHostContextAccessor;
	private final ContentPropertyService contentPropertyService;	

	public JsonContentPropertyService(@ComponentImport TransactionalHostContextAccessor transactionalHostContextAccessor,
                                      @ComponentImport ContentPropertyService contentPropertyService
	){
		this.transactionalHostContextAccessor = transactionalHostContextAccessor;
		this.contentPropertyService = contentPropertyService;
	}
	
	/**
	 * Update defined content property that is attached to a page, in a new transaction.
	 * 
	 * If current content property differs from the new data in value, or has more than one version, it is reset
	 * with the new data. Otherwise no changes are done.
	 * 
	 * @param content
	 * @param key
	 * @param jsonString JsonString representing the property and all its childs
	 *            json
	 * 
	 * @return <code>true</code> if the property was properly created or updated otherwise <code>false</code>.
	 */
	
	public boolean updateOrCreate(Content content, String key, String jsonString) {		
		// REQUIRES_NEW runs the write in its own transaction, which commits or rolls back apart
		// from any transaction the caller has open.
		return transactionalHostContextAccessor.doInTransaction(TransactionalHostContextAccessor.Propagation.REQUIRES_NEW,
				TransactionalHostContextAccessor.Permission.READ_WRITE,
				() -> _updateOrCreateInternal(content, key, jsonString));
	}

	// use this method only from places where transaction already exists
	public boolean updateOrCreateNonTransactional(Content content, String key, String jsonString) {		
			// No transaction is opened here. The write joins whatever transaction is active.
			return _updateOrCreateInternal(content, key, jsonString);
	}
	
	/**
	 * A missing property is created. A property with the same value and at most one version is
	 * left alone and counts as success. Any other property is deleted and created again. For
	 * example, an equal value stored at version 3 is still rebuilt.
	 */
	private boolean _updateOrCreateInternal(Content content, String key, String jsonString) {
		JsonString json = new JsonString(jsonString);
		//look for the property to update or create it
		JsonContentProperty jsonContentProperty = contentPropertyService.find()
				.withContentId(content.getId())
				.withPropertyKey(key)
				.fetchOrNull();
		final boolean successfulCreation;
		if (jsonContentProperty == null) {
			// a new content property should be created because does not exist previously
			if (log.isDebugEnabled()) {
				log.debug("New property is going to be created with key '" + key +"' in page with id '" + content.getId() + "' because current property is null");
			}
			successfulCreation = create(content, key, json);
		} else {
			if (log.isDebugEnabled()) {
				log.debug("Current property with key '" + key + "' in page with id '" + content.getId() + "' is " + jsonContentProperty);
			}

			// A null stored value counts as different from the new JSON.
			final boolean oldAndNewAreEqual = Objects.equals(json, jsonContentProperty.getValue());
			// A property with no version is treated as having a single version.
			final boolean hasMultipleVersions = jsonContentProperty.getVersion() != null && jsonContentProperty.getVersion().getNumber() > 1;

			if (hasMultipleVersions || !oldAndNewAreEqual) {
				if (log.isDebugEnabled()) {
					log.debug("Resetting property with key '" + key +"' in page with id '" + content.getId() + "' because has equals current and generated props: '" + oldAndNewAreEqual + "' or/and has multiple versions: '" + hasMultipleVersions + "'");
				}
				// reset current content property
				successfulCreation = reset(content, key, json);
			} else {
				if (log.isDebugEnabled()) {
					log.debug("Not resetting property with key '" + key +"' in page with id '" + content.getId() + "' because has equals current and generated props and has not multiple versions.");
				}
				successfulCreation = true;
			}
		}
		return successfulCreation;
	}

	/**
	 * Execute operation to create a content property in Database
	 * 
	 * @param content
	 * @param propertyKey
	 * @param propertyJson
	 * 
	 * @return <code>true</code> if the property was properly created otherwise <code>false</code>.
	 */
	protected boolean create(Content content, String propertyKey, JsonString propertyJson) {
		// Only a failed validation yields false. Unlike delete, exceptions from the service are
		// not caught here.
		boolean successfulValidation = false;
		JsonContentProperty.ContentPropertyBuilder builder = JsonContentProperty.builder();
		builder.content(content).key(propertyKey).value(propertyJson);
		final JsonContentProperty jcp = builder.build();
		// The numeric page id is passed only for log messages.
		if (isCreateValid(jcp, propertyKey, content.getId().asLong())) {
			contentPropertyService.create(jcp);
			successfulValidation = true;
		} else {
			if (log.isDebugEnabled()) {
				log.debug("Performing creation for property with key '" + propertyKey
						+ "' in page with id '" + (content.getId().toString())
						+ "' failed because action is not valid");
			}
		}
		return successfulValidation;
	}
	
	/**
	 * Checks whether a create operation associated to a JsonContentProperty is valid in terms of permissions, etc.
	 * 
	 * @param jsonContentProperty
	 * @param key
	 * @param pageId
	 * 
	 * @return <code>true</code> if creation is a valid action, <code>false</code> otherwise.
	 */
	private boolean isCreateValid (JsonContentProperty jsonContentProperty, String key, long pageId) {
		// Logs every non-null validation error, plus the authorisation and read-only checks that
		// failed, before returning the overall result.
		final ValidationResult validationResult = contentPropertyService.validator().validateCreate(jsonContentProperty);
		if (validationResult.isNotSuccessful()) {
			log.error("Property with key '" + key + "' in page with id '" + pageId + "' creation validation failed");
			if (validationResult.getErrors() != null) {
				for (ValidationError error : validationResult.getErrors()) {
					if (error != null) {
						log.error("Property with key '" + key + "' in page with id '" + pageId + "' creation validation error: "+ error.getMessage());
					}
				}
			}
			if (!validationResult.isAuthorized()) {
				log.error("Property with key '" + key + "' in page with id '" + pageId + "' creation validation authorisation failed");
			}
			if (!validationResult.isAllowedInReadOnlyMode()) {
				log.error("Property with key '" + key + "' in page with id '" + pageId + "' creation validation failed with read only mode check");
			}
		}
		return validationResult.isSuccessful();
	}
	
	/**
	 * Resets current content property associated to a page and key by deleting it and creating a new one with the data received.
	 * 
	 * @param content
	 * @param propertyKey
	 * @param propertyJson
	 * 
	 * @return <code>true</code> if the property was properly deleted and created, <code>false</code> otherwise.
	 */
	protected boolean reset(Content content, String propertyKey, JsonString propertyJson) {
		final boolean deleteResult = delete(content, propertyKey);
		boolean createResult = false;
		// Create runs only after a successful delete. If delete fails, the old property stays. If
		// create then fails, the key is left with no property, and both cases return false.
		if (deleteResult == true) {
			createResult = create(content, propertyKey, propertyJson);
		}
		return deleteResult && createResult;
	}
	
	/**
	 * Removes a property associated to a page and a key
	 *
	 * @param content page in which we have to delete the property
	 * @param key the name of the property we want to delete
	 * 
	 * @return <code>true</code> if the property was properly deleted or did not exist, otherwise <code>false</code>.
	 */
	public boolean delete(Content content, String key) {
		boolean successfulValidation = false;
		// With null content this returns false without a lookup. Any exception is logged and also
		// yields false.
		try {
			//we want to delete as much as we can so not throw an exception in the process
			if (null != content) {			
				final JsonContentProperty comalaworkflowsCP = contentPropertyService.find()
						.withContentId(content.getId())
						.withPropertyKey(key)
						.fetchOrNull();
				if (comalaworkflowsCP != null) {
					if (isDeleteValid(comalaworkflowsCP, key, content.getId().asLong())) {
						contentPropertyService.delete(comalaworkflowsCP);
						successfulValidation = true;
					} else {
						if (log.isDebugEnabled()) {
							log.debug("Performing delete for property with key '" + key
									+ "' in page with id '" + content.getId()
									+ "' failed because action is not valid");
						}
					}		
				} else {
					// No stored property means nothing to delete, which counts as success.
					successfulValidation = true;
				}
			}
		} catch (Exception e) {
			// This is reachable only inside the null check, so content is non-null here.
			log.error("Problems removing " + key + " associated to " + content.getId(), e);
		}
		return successfulValidation;
	}
	
	/**
	 * Checks whether a delete operation associated to a JsonContentProperty is valid in terms of permissions, etc.
	 * 
	 * @param jsonContentProperty
	 * @param key
	 * @param pageId
	 * 
	 * @return <code>true</code> if deletion is a valid action, <code>false</code> otherwise.
	 */
	private boolean isDeleteValid (JsonContentProperty jsonContentProperty, String key, long pageId) {
		// Same checks and logging as isCreateValid, applied to deletion.
		final ValidationResult validationResult = contentPropertyService.validator().validateDelete(jsonContentProperty);
		if (validationResult.isNotSuccessful()) {
			log.error("Property with key '" + key + "' in page with id '" + pageId + "' deletion validation failed");
			if (validationResult.getErrors() != null) {
				for (ValidationError error : validationResult.getErrors()) {
					if (error != null) {
						log.error("Property with key '" + key + "' in page with id '" + pageId + "' deletion validation error: "+ error.getMessage());
					}
				}
			}
			if (!validationResult.isAuthorized()) {
				log.error("Property with key '" + key + "' in page with id '" + pageId + "' deletion validation authorisation failed");
			}
			if (!validationResult.isAllowedInReadOnlyMode()) {
				log.error("Property with key '" + key + "' in page with id '" + pageId + "' deletion validation failed with read only mode check");
			}
		}
		return validationResult.isSuccessful();
	}
}
