package kd.bos.workflow.bizflow.graph.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.SequenceFlow;

/**
 * <p>单据流转数据</p>
 * One bill in the circulation graph: the bill itself (from wf_circulaterelation), the bills it was
 * turned into (targets) and, while the graph is laid out, the bills it came from, its card element,
 * the flows into it and its place. Two relations are equal when they carry the same business key,
 * so a bill reached from two sources is recognised as one join.
 */
public class BillRelation {
    /** Size of a bill card in the graph. */
    private static final int CARD_WIDTH = 216;
    /**
     * Every card has the same size whatever it holds; getWidth and getHeight return these
     * constants.
     */
    private static final int CARD_HEIGHT = 132;

    private Long id;
    private String billNo;
    private String status;
    private String activityType;
    private Long activityInstId;
    private String businessKey;
    private String entityNumber;
    private String entityName;
    /**
     * Targets may be replaced through setTargets. Sources and flows are final and only filled in
     * place.
     */
    private List<BillRelation> targets = new ArrayList<>();
    private final List<BillRelation> sources = new ArrayList<>();
    private final List<SequenceFlow> srcFlows = new ArrayList<>();
    private final BillCardData cardData = new BillCardData();
    private FlowElement self;
    private FlowElement parent;
    private int x;
    private int y;
    private boolean root;
    private boolean virtual;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getActivityType() {
        return activityType;
    }

    public void setActivityType(String activityType) {
        this.activityType = activityType;
    }

    public Long getActivityInstId() {
        return activityInstId;
    }

    public void setActivityInstId(Long activityInstId) {
        this.activityInstId = activityInstId;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    /** The bills made from this one; the live list. */
    public List<BillRelation> getTargets() {
        return targets;
    }

    public void setTargets(List<BillRelation> targets) {
        this.targets = targets;
    }

    /** The bills this one came from, filled while the graph is built; the live list. */
    public List<BillRelation> getSources() {
        return sources;
    }

    /** The flows drawn into this bill's card; the live list. */
    public List<SequenceFlow> getSrcFlows() {
        return srcFlows;
    }

    public BillCardData getCardData() {
        return cardData;
    }

    /** The card element drawn for this bill. */
    public FlowElement getSelf() {
        return self;
    }

    public void setSelf(FlowElement self) {
        this.self = self;
    }

    /** The id of the card element, under which its place is stored; null before it is drawn. */
    public String getResourceId() {
        // Null until setSelf is called.
        return self == null ? null : self.getId();
    }

    /** The card element of the bill this one was first reached from. */
    public FlowElement getParent() {
        return parent;
    }

    public void setParent(FlowElement parent) {
        this.parent = parent;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getWidth() {
        return CARD_WIDTH;
    }

    public int getHeight() {
        return CARD_HEIGHT;
    }

    public boolean isRoot() {
        return root;
    }

    public void setRoot(boolean root) {
        this.root = root;
    }

    /** A root made up to hold several real roots; it is not drawn. */
    public boolean isVirtual() {
        return virtual;
    }

    public void setVirtual(boolean virtual) {
        this.virtual = virtual;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // A relation without a business key equals only itself, so such bills are never merged as
        // one join.
        if (!(obj instanceof BillRelation) || businessKey == null) {
            return false;
        }
        return businessKey.equals(((BillRelation) obj).businessKey);
    }

    @Override
    public int hashCode() {
        // Identity hash for a null key keeps hashCode in step with equals. Set the business key
        // before adding the relation to a hash set or map: changing it afterwards strands the
        // entry.
        return businessKey == null ? System.identityHashCode(this) : Objects.hashCode(businessKey);
    }
}
