package com.brirenex.ji.semantic.action;

import com.brirenex.commons.semantic.metaapi.impl.MetaDataImpl;
import com.brirenex.commons.semantic.rule.PresentationRule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What the domain designer holds between requests: the metadata of the joined tables, the
 * metadata of the tables chosen for the domain, the chosen presentation view (items and item
 * groups) and the rules.
 */
public class DomainDesignerData implements Serializable {
    private MetaDataImpl joinedData;
    private MetaDataImpl selectedData;
    private List selectedView = new ArrayList();
    private List<PresentationRule> rules = new ArrayList<PresentationRule>();

    public MetaDataImpl getJoinedData() {
        return joinedData;
    }

    public void setJoinedData(MetaDataImpl joinedData) {
        this.joinedData = joinedData;
    }

    public MetaDataImpl getSelectedData() {
        return selectedData;
    }

    public void setSelectedData(MetaDataImpl selectedData) {
        this.selectedData = selectedData;
    }

    public List getSelectedView() {
        return selectedView;
    }

    public void setSelectedView(List selectedView) {
        this.selectedView = selectedView;
    }

    public List<PresentationRule> getRules() {
        return rules;
    }

    public void setRules(List<PresentationRule> rules) {
        this.rules = rules;
    }
}
