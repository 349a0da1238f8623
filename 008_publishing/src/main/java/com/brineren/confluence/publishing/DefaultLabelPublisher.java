/*
 * Decides whether labels need copying from a source content object to a destination, and copies
 * them. Both operations skip labels in the personal namespace and the label whose name equals the
 * configured publishing label. The doExactLabelSync flag picks the mode: exact mode makes the
 * destination's filtered labels match the source's by name, adding missing ones and removing extra
 * ones; the other mode only adds source labels and never removes any. Private helpers filter the
 * label lists and compute name-based differences, and labelManager performs every write.
 */
package com.brineren.confluence.publishing;

import com.atlassian.confluence.core.AbstractLabelableEntityObject;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.labels.Namespace;

import java.util.ArrayList;
import java.util.List;

public class DefaultLabelPublisher implements LabelPublisher {
    private final LabelManager labelManager;
    private final InternalPublishingConfigurationManager publishingConfigurationManager;

    public DefaultLabelPublisher(LabelManager labelManager, InternalPublishingConfigurationManager publishingConfigurationManager) {
        this.labelManager = labelManager;
        this.publishingConfigurationManager = publishingConfigurationManager;
    }

    @Override
    public boolean mustUpdateLabels(ContentEntityObject source, ContentEntityObject destination, boolean doExactLabelSync) {
        // Casts both arguments, so each must be an AbstractLabelableEntityObject or a
        // ClassCastException is thrown; a null destination survives the cast and is handled by the
        // overload.
        return mustUpdateLabels((AbstractLabelableEntityObject) source, (AbstractLabelableEntityObject) destination, doExactLabelSync);
    }

    @Override
    public boolean mustUpdateLabels(AbstractLabelableEntityObject source, AbstractLabelableEntityObject destination, boolean doExactLabelSync) {
        List sourceLabels = source.getLabels();
        // With no destination yet, any source label at all, including personal or publishing
        // labels, means an update is needed.
        if (destination == null)
            return sourceLabels.size() != 0;
        List destinationLabels = destination.getLabels();

        if (doExactLabelSync) {
            List<Label> notPersonalSourceLabels = getNotPersonalLabels(sourceLabels);
            List<Label> notPersonalDestinationLabels = getNotPersonalLabels(destinationLabels);
            // Exact mode compares names in both directions, so a label found only on the
            // destination also counts; e.g. source {a,b} and destination {b,c} give changed = [a,
            // c].
            List<Label> changed = notIdentical(notPersonalSourceLabels, notPersonalDestinationLabels);
            return changed.size() > 0;
        }
        else {
            // Additive mode: only filtered source labels missing from the destination matter,
            // tested with List.contains (Label equality), and extra destination labels are
            // ignored.
            for (Object sourceLabel : sourceLabels) {
                Label label = (Label) sourceLabel;
                if (!label.getNamespace().equals(Namespace.PERSONAL) && !label.getName().equals(publishingConfigurationManager.getPublishingLabel()))
                    if (!destinationLabels.contains(label))
                        return true;
            }
            return false;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean copyLabels(ContentEntityObject source, ContentEntityObject destination, boolean doExactLabelSync) {
        boolean labelsChanged = false;
        List<Label> sourceLabels = source.getLabels();

        if (doExactLabelSync) {
            List<Label> notPersonalSourceLabels = getNotPersonalLabels(sourceLabels);
            List<Label> notPersonalDestinationLabels = getNotPersonalLabels(destination.getLabels());
            List<Label> toAddInDest = onlyInFirstList(notPersonalSourceLabels, notPersonalDestinationLabels);
            List<Label> toDelInDest = onlyInFirstList(notPersonalDestinationLabels, notPersonalSourceLabels);

            // The flag comes from the two difference lists before any write, so it reports planned
            // additions and removals rather than what labelManager actually changed.
            boolean changed = (toAddInDest.size() + toDelInDest.size()) > 0;
            addLabels(destination, toAddInDest);
            deleteLabels(destination, toDelInDest);

            return changed;

        }
        else {
            // Each filtered source label is added, and a non-zero return from addLabel counts as a
            // change; the OR keeps the flag true once any add has reported one.
            for (Label label : sourceLabels)
                if (!label.getNamespace().equals(Namespace.PERSONAL))
                    if (!label.getName().equals(publishingConfigurationManager.getPublishingLabel()))
                        labelsChanged = (labelManager.addLabel(destination, label) != 0) || labelsChanged;
        }
        return labelsChanged;
    }

    /**
     * Builds a new list and leaves the input untouched; the publishing label name is read from
     * configuration again for every label.
     */
    private List<Label> getNotPersonalLabels(List sourceLabels) {
        List<Label> globalSourceLabels = new ArrayList<Label>();
        for (Object sourceLabel : sourceLabels) {
            Label label = (Label) sourceLabel;
            if (!label.getNamespace().equals(Namespace.PERSONAL))
                if (!label.getName().equals(publishingConfigurationManager.getPublishingLabel()))
                    globalSourceLabels.add(label);
        }
        return globalSourceLabels;
    }

    private List<Label> notIdentical(List<Label> list1, List<Label> list2) {
        List<Label> result = new ArrayList<Label>();
        result.addAll(onlyInFirstList(list1, list2));
        result.addAll(onlyInFirstList(list2, list1));

        return result;
    }

    /**
     * Keeps list1's order and returns the entries whose name appears nowhere in list2; namespaces
     * are not compared, so same-named labels in different namespaces count as equal. Cost grows
     * with the product of the two list sizes.
     */
    private List<Label> onlyInFirstList(List<Label> list1, List<Label> list2) {
        List<Label> result = new ArrayList<Label>();
        for (Label entry : list1) {
            boolean isAlsoInOtherList = listContainsLabel(list2, entry);

            if (isAlsoInOtherList)
                continue;

            result.add(entry);
        }
        return result;
    }

    private boolean listContainsLabel(List<Label> list, Label toSearchFor) {
        for (Label entry : list)
            if (entry.getName().equals(toSearchFor.getName()))
                return true;

        return false;
    }

    private void deleteLabels(ContentEntityObject destination, List<Label> toDelete) {
        labelManager.removeLabels(destination, toDelete);
    }
    private void addLabels(ContentEntityObject destination, List<Label> toAdd) {
        for (Label entry : toAdd) labelManager.addLabel(destination, entry);
    }
}
