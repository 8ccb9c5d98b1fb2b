/*
 * Builds a BPMN graph of bill-to-bill relations for display as cards joined by push flows.
 * getBillRelationModel runs the steps in a fixed order: a breadth-first pass creates one card per
 * relation and the flows between them, then sibling cards may be merged into stacked cards, then
 * cards are laid out recursively from the root. Join cards are then recentred, icons are added,
 * and bill data is loaded into the cards. The layout axis is left to subclasses: they supply
 * cross-axis and main-axis accessors and keep a cross-axis cursor that calculateChildrenLocation
 * moves while it places each row of children. locX, locY and stackedSeq are instance state, so one
 * renderer instance should not lay out two graphs at the same time.
 */
package kd.bos.workflow.bizflow.graph.render;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Queue;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bizflow.graph.model.BillCardData;
import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bizflow.graph.model.StackedBillRelation;
import kd.bos.workflow.bizflow.graph.util.BizFlowGraphUtil;
import kd.bos.workflow.bpmn.graph.model.GraphIcon;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.GraphicInfo;
import kd.bos.workflow.bpmn.model.GraphicOffset;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;

/**
 * 流程单据关联至图形化模型的基础渲染器
 */
public abstract class AbstractBillRelationGraphRender implements IBillRelationGraphRender {
    
    /**
     * Shape keys for GraphIcon. The first two mark flow icons by push status, and the third marks
     * the card of the requested bill.
     */
    private static final String FLOW_TIPS_COMPLETEICON = "ierp.billrelation.IconComplete";// 已完成图标
    private static final String FLOW_TIPS_UNDERWAYICON = "ierp.billrelation.IconUnderway";// 进行中图标
    private static final String CURRENTNODE_SIGN_ICON = "ierp.billrelation.Location";// 当前节点标识
    
    /**
     * Used as the process id and number, and as the prefix for every generated element id.
     */
    private static final String PROCNUMBER_CIRCULATERELATION = "bill_circulaterelation";
    
    /**
     * Gap between neighbouring cards along the cross axis. It is returned by getSpace and used in
     * the whole-width formula.
     */
    protected static final int DEFAULT_SPACE = 20;
    
    /**
     * Set from the parent's coordinates through getLocationX and getLocationY each time a row of
     * children is laid out. The middle child of an odd-sized row is placed here.
     */
    protected int locX;
    protected int locY;
    
    // 合并堆叠的父级节点默认需要3个及以上的子级
    protected int stackLmit;
    
    /**
     * Per-instance counter added to the current time when building stacked node ids. It is never
     * reset.
     */
    private long stackedSeq;
    
    /**
     * With the default limit, a relation must have at least 3 targets before its children are
     * considered for stacking.
     */
    public AbstractBillRelationGraphRender() {
        stackLmit = 3;
    }
    
    /**
     * A limit of zero or less disables stacking entirely, because getBillRelationModel only merges
     * when stackLmit is greater than 0.
     */
    public AbstractBillRelationGraphRender(int stackLmit) {
        this.stackLmit = stackLmit;
    }

    /**
     * The step order matters. Stacking rewrites targets and sources before any coordinates exist,
     * recentring needs the first layout pass, and flow icons read the location map filled by
     * layout.
     */
    @Override
    public BpmnModel getBillRelationModel(List<BillRelation> relations, String businessKey) {
        // An empty list yields no model at all rather than an empty one.
        if (relations.isEmpty()) {
            return null;
        }
        BpmnModel bpmnModel = createBpmnModel();
        // 创建根节点，如果有多个根节点则创建虚拟节点
        BillRelation root = createRoot(relations);
        Queue<BillRelation> queue = new LinkedList<BillRelation>();
        queue.offer(root);
        Map<String, BillRelation> relMap = new HashMap<>();
        Set<String> recalculates = new HashSet<>();
        // Fills relMap, which is keyed by business key, and records in recalculates every target
        // reached from more than one source.
        initRelationAndModel(bpmnModel, queue, relMap, recalculates);
        // 合并相同关联（递推触发的子关联子级完全相同）
        if (stackLmit > 0) {
            // Must run before layout so that cards merged away are never positioned.
            mergeRelationForStacking(bpmnModel, relMap, recalculates);
        }
        // 从根节点开始计算各节点坐标
        Set<String> calculated = new HashSet<>();
        calculateLocation(bpmnModel, root, calculated);
        // 重新计算汇聚节点的坐标，根据前序节点的位置重新计算（取中间）
        recalculateLocations(bpmnModel, relMap, recalculates);
        // Runs after layout because flow icon offsets are computed from the source and target
        // GraphicInfo.
        addIconToElement(bpmnModel, relMap, businessKey);
        setCardCustomData(relMap);
        return bpmnModel;
    }
    
    /**
     * Builds a model with a single BizFlow process whose id and number are
     * PROCNUMBER_CIRCULATERELATION.
     */
    protected BpmnModel createBpmnModel() {
        BpmnModel bpmnModel = new BpmnModel();
        Process process = new Process();
        process.setProcessType(ModelType.BizFlow.name());
        String procNumber = PROCNUMBER_CIRCULATERELATION;
        process.setId(procNumber);
        process.setNumber(procNumber);
        process.setResourceId("node_1");
        bpmnModel.addProcess(process);
        return bpmnModel;
    }
    
    /**
     * The root is placed at 0,0 and flagged as root. getNodeCrossAxisWholeWidth treats the root
     * specially by counting leaves across the whole graph.
     */
    protected BillRelation createRoot(List<BillRelation> relations) {
        BillRelation root = null;
        if (relations.size() == 1) {
            root = relations.get(0);
        } else {
            // 多个根节点时创建虚拟根节点
            root = createVirtualRoot(relations);
        }
        root.setX(0);
        root.setY(0);
        root.setRoot(true);
        return root;
    }

    /**
     * A virtual root takes all the input relations as its targets under the fixed key "000". It is
     * never added to the process and never gets a flow to its targets.
     */
    protected BillRelation createVirtualRoot(List<BillRelation> relations) {
        BillRelation root = new BillRelation();
        root.setVirtual(true);
        root.setBusinessKey("000");
        root.setTargets(relations);
        return root;
    }
    
    /**
     * 创建图形关联节点
     */
    protected void initRelationAndModel(BpmnModel bpmnModel, Queue<BillRelation> queue,
            Map<String, BillRelation> relMap, Set<String> recalculates) {
        // index numbers the billCard element ids in breadth-first order. The virtual root also
        // consumes an index.
        int index = 1;
        Process process = bpmnModel.getMainProcess();
        String procNumber = process.getNumber();
        Map<String, List<String>> joinRelation = new HashMap<>(16);
        while (!queue.isEmpty()) {
            BillRelation current = queue.poll();
            FlowElement parent = current.getParent();
            BillRelation relation = relMap.get(current.getBusinessKey());
            // When two relations share a business key, the first one polled keeps the map entry.
            if(relation == null) {
                relMap.put(current.getBusinessKey(),current);
            }
            String stencilType = "billCard";
            // An element is created even for the virtual root, so that it has a resource id for
            // layout, but it is not added to the process.
            FlowElement element = BizFlowGraphUtil.createFlowElement(bpmnModel, stencilType,
                    BizFlowGraphUtil.createElementId(procNumber, stencilType, index));
            current.setSelf(element);
            // 虚拟根节点不添加进流程关联中
            if (!current.isVirtual()) {
                process.addFlowElement(element);
            }
            List<BillRelation> sources = current.getSources();
            // The incoming flow comes from the current parent element. It is skipped for the root
            // and for children of a virtual root, whose first source is virtual.
            if (parent != null && !sources.isEmpty() && !sources.get(0).isVirtual()) {
                SequenceFlow flow = createSequenceFlow(bpmnModel, parent, element);
                process.addFlowElement(flow);
                current.getSrcFlows().add(flow);
                addOutgoingFlows(parent, flow);
            }
            // 存在后序汇聚的直接创建关联线，后续只需要计算位置无需做其它操作
            List<String> sourceBusKeys = joinRelation.get(current.getBusinessKey());
            // joinRelation holds the keys of extra sources that reached this card while it was
            // still queued. Their flows are created here, now that both ends have elements.
            if (sourceBusKeys != null) {
                for (String busKey : sourceBusKeys) {
                    BillRelation source = relMap.get(busKey);
                    SequenceFlow flow = createSequenceFlow(bpmnModel, source.getSelf(), current.getSelf());
                    process.addFlowElement(flow);
                    current.getSrcFlows().add(flow);
                    current.getSources().add(source);
                    addOutgoingFlows(source.getSelf(), flow);
                }
                joinRelation.remove(current.getBusinessKey());
                // Places the join's sources next to each other in their parent's target list, so
                // the layout puts converging branches side by side.
                reorderBeJoinedElements(current);
            }
            List<BillRelation> targets = current.getTargets();
            int size = targets.size();
            for (int i = 0; i < size; i++) {
                BillRelation target = targets.get(i);
                // The parent element is overwritten by every source that lists this target, so the
                // flow created when the target is polled comes from the last such source.
                target.setParent(element);
                target.getSources().add(current);
                // Only targets still waiting in the queue count as joins. A target already polled
                // is queued again.
                if (!queue.contains(target)) {
                    queue.add(target);
                } else {
                    List<String> srcBusKeys = joinRelation.get(target.getBusinessKey());
                    if (srcBusKeys == null) {
                        // A key enters recalculates the first time a second source reaches it.
                        recalculates.add(target.getBusinessKey());
                        joinRelation.put(target.getBusinessKey(), srcBusKeys = new ArrayList<>());
                    }
                    srcBusKeys.add(current.getBusinessKey());
                }
            }
            index++;
        }
    }
    
    /**
     * Moves each later source of a join card to sit directly after the first source in the target
     * list of the first source's first parent. For example, targets [P, X, Q, Y] with join sources
     * [P, Q] become [P, Q, X, Y]. Sources not in that list are skipped. Joins with fewer than 2
     * sources, or whose first source has no parent, are left unchanged.
     */
    private void reorderBeJoinedElements(BillRelation joinRelation) {
        List<BillRelation> sources = joinRelation.getSources();
        int size = sources.size();
        if (size < 2) {
            return;
        }
        BillRelation first = sources.get(0);
        List<BillRelation> srcs = first.getSources();
        if (srcs.isEmpty()) {
            return;
        }
        List<BillRelation> targets = srcs.get(0).getTargets();
        int index = targets.indexOf(first);
        for (int i = 1; i < size; i++) {
            BillRelation relation = sources.get(i);
            // A failed removal means this source belongs to a different parent, so index is not
            // advanced.
            if (!targets.remove(relation)) {
                continue;
            }
            index++;
            targets.add(index, relation);
        }
    }
    
    /**
     * Copies the relation's names and keys into the element data. It then hands the loaded bill,
     * which may be absent, to BillCardData, which supplies the name, department and status fields.
     */
    protected void setElementDatas(BillRelation current, DynamicObject dynamicObject) {
        Map<String, Object> datas = current.getSelf().getDatas();
        datas.put("title", current.getEntityName());
        datas.put("subtitle", current.getBillNo());
        datas.put("businessKey", current.getBusinessKey());
        datas.put("entityNumber", current.getEntityNumber());
        datas.put("activityInstId", current.getActivityInstId());
        BillCardData cardData = current.getCardData();
        cardData.setBill(dynamicObject);
        datas.put("name", cardData.getName());
        datas.put("department", cardData.getDepartment());
        datas.put("status", cardData.getStatus());
    }
    
    /**
     * The subtitle shows the number of bills merged into the stack, and businessKeys carries them
     * for the list link.
     */
    protected void setStackedElementDatas(StackedBillRelation billRelation) {
        Map<String, Object> datas = billRelation.getSelf().getDatas();
        List<String> businessKeys = billRelation.getStackedBusKeys();
        datas.put("title", billRelation.getEntityName());
        datas.put("subtitle",
                String.format(ResManager.loadKDString("共%s张", "AbstractBillRelationGraphRender_1"
                		,"bos-wf-engine",new Object[0]), businessKeys.size()));
        datas.put("businessKeys", businessKeys);
        datas.put("entityNumber", billRelation.getEntityNumber());
        datas.put("linktitle", ResManager.loadKDString("查看单据列表", "AbstractBillRelationGraphRender_2"
        		,"bos-wf-engine",new Object[0]));
    }
    
    /**
     * Only FlowNode elements track outgoing flows; other element types are left unchanged.
     */
    protected void addOutgoingFlows(FlowElement parent, SequenceFlow flow) {
        if (parent instanceof FlowNode) {
            ((FlowNode) parent).getOutgoingFlows().add(flow);
        }
    }
    
    /**
     * 整理（合并）关联生成图形化模型
     *
     * @param bpmnModel model
     */
    protected void mergeRelationForStacking(BpmnModel bpmnModel, Map<String, BillRelation> relMap,
            Set<String> recalculates) {
        // handled stops a card already merged from being processed again as a parent. removeIds
        // collects sibling keys to delete after the loop.
        Set<String> handled = new HashSet<>(16);
        Set<String> removeIds = new HashSet<>(16);
        for (Entry<String, BillRelation> entry : relMap.entrySet()) {
            String key = entry.getKey();
            // 已添加堆叠节点不再进行重复处理
            if (handled.contains(key)) {
                continue;
            }
            BillRelation relation = entry.getValue();
            List<BillRelation> targets = relation.getTargets();
            // The limit applies to the parent's total number of targets, not to the size of each
            // merged group.
            if (targets.size() < stackLmit) {
                continue;
            }
            List<BillRelation> rels = new ArrayList<>(targets.size());
            for (BillRelation target : targets) {
                List<BillRelation> tgts = target.getTargets();
                // Only children with exactly one target can be stacked, because grouping compares
                // that single target's business key.
                if (tgts.size() == 1) {
                    rels.add(target);
                }
            }
            if (rels.isEmpty()) {
                continue;
            }
            int size = rels.size();
            Map<BillRelation, List<BillRelation>> siblingsMap = new LinkedHashMap<>(size);
            Set<Integer> idxes = new HashSet<>(size);
            // Groups candidates by the business key of their single target. For example, a→T, b→U,
            // c→T, d→T gives the group a:[c, d]; b stays alone. idxes stops a card from joining
            // two groups.
            for (int i = 0; i < size; i++) {
                if (idxes.contains(i)) {
                    continue;
                }
                idxes.add(i);
                BillRelation rel = rels.get(i);
                List<BillRelation> siblings = new ArrayList<>(size);
                BillRelation target = rel.getTargets().get(0);
                for (int j = 0; j < size; j++) {
                    if (i == j || idxes.contains(j)) {
                        continue;
                    }
                    BillRelation another = rels.get(j);
                    BillRelation anotherTgt = another.getTargets().get(0);
                    if (target.getBusinessKey().equals(anotherTgt.getBusinessKey())) {
                        siblings.add(another);
                        idxes.add(j);
                    }
                }
                // A group needs at least one sibling besides its first card, so single cards are
                // never stacked.
                if (!siblings.isEmpty()) {
                    siblingsMap.put(rel, siblings);
                }
            }
            if (siblingsMap.isEmpty()) {
                continue;
            }
            for (Map.Entry<BillRelation, List<BillRelation>> siblingEntry : siblingsMap.entrySet()) {
                BillRelation first = siblingEntry.getKey();
                List<BillRelation> siblings = siblingEntry.getValue();
                initStackedElement(bpmnModel, relMap, recalculates, handled, removeIds, relation, first, siblings);
            }
        }
        // Deleting from relMap while iterating its entry set would throw
        // ConcurrentModificationException, so sibling keys are removed only here.
        for (String id : removeIds) {
            relMap.remove(id);
        }
    }

    /**
     * Replaces first and its siblings under relation with one stacked card that reuses first's
     * business key and leads to their shared target. It rewires flows, target lists, source lists
     * and relMap.
     */
    private void initStackedElement(BpmnModel bpmnModel, Map<String, BillRelation> relMap, Set<String> recalculates,
            Set<String> handled, Set<String> removeIds, BillRelation relation, BillRelation first,
            List<BillRelation> siblings) {
        Process process = bpmnModel.getMainProcess();

        List<BillRelation> targets = relation.getTargets();
        BillRelation firstTarget = first.getTargets().get(0);
        String stencilType = "stackedCard";
        // The id is time based plus a per-renderer sequence, so stacks created within the same
        // millisecond still get distinct ids.
        String stackedNodeId = BizFlowGraphUtil.createElementId(PROCNUMBER_CIRCULATERELATION, stencilType,
                System.currentTimeMillis() + stackedSeq++);
        // The stacked id is built from a time value rather than the breadth-first index used for
        // billCard ids.
        FlowNode stackedTask = (FlowNode) BizFlowGraphUtil.createFlowElement(bpmnModel, stencilType, stackedNodeId);
        process.addFlowElement(stackedTask);
        StackedBillRelation stacked = new StackedBillRelation();
        stacked.setEntityName(first.getEntityName());
        stacked.setEntityNumber(first.getEntityNumber());
        stacked.setBusinessKey(first.getBusinessKey());
        stacked.setSelf(stackedTask);
        stacked.setStatus(first.getStatus());
        stacked.setParent(relation.getSelf());
        stacked.getSources().add(relation);

        // first's key is already in relMap, so this put replaces the existing entry instead of
        // adding one. The entry set being iterated by the caller stays valid.
        relMap.put(stacked.getBusinessKey(), stacked);
        List<SequenceFlow> srcFlows = first.getSrcFlows();
        // The flow from relation to first is retargeted to the stacked card, so it stays in
        // relation's outgoing flows.
        if (!srcFlows.isEmpty()) {
            SequenceFlow aheadFlow = srcFlows.get(0);
            aheadFlow.setTargetRef(stackedNodeId);
            stacked.getSrcFlows().add(aheadFlow);
        }

        // The first incoming flow of the shared target is re-sourced from the stacked card and
        // becomes its only outgoing flow.
        SequenceFlow hinderFlow = firstTarget.getSrcFlows().get(0);
        hinderFlow.setSourceRef(stackedNodeId);
        stacked.getTargets().add(firstTarget);
        stackedTask.getOutgoingFlows().add(hinderFlow);

        FlowNode flowNode = (FlowNode) relation.getSelf();
        List<SequenceFlow> outgoings = flowNode.getOutgoingFlows();

        List<BillRelation> sources = firstTarget.getSources();
        // The stacked card takes first's position in relation's target list, so the layout order
        // of the other children is kept.
        int index = targets.indexOf(first);
        sources.remove(first);
        targets.remove(first);
        sources.add(stacked);
        if (index > -1) {
            targets.add(index, stacked);
        } else {
            targets.add(stacked);
        }
        handled.add(first.getBusinessKey());
        // first's element leaves the process, but first itself is not put in removeIds because its
        // key now maps to the stacked card.
        process.removeFlowElement(first.getResourceId());
        stacked.getStackedBusKeys().add(first.getBusinessKey());
        // Each sibling's card and incoming flow are removed from the process and from relation's
        // outgoing flows. Their keys are queued for removal from relMap.
        for (BillRelation rel : siblings) {
            sources.remove(rel);
            targets.remove(rel);

            handled.add(rel.getBusinessKey());
            removeIds.add(rel.getBusinessKey());

            process.removeFlowElement(rel.getResourceId());
            stacked.getStackedBusKeys().add(rel.getBusinessKey());
            List<SequenceFlow> flows = rel.getSrcFlows();
            if (!flows.isEmpty()) {
                SequenceFlow srcFlow = flows.get(0);
                process.removeFlowElement(srcFlow.getId());
                outgoings.remove(srcFlow);
            }
        }
        // 移除连接至原始节点的线
        List<SequenceFlow> flows = firstTarget.getSrcFlows();
        // Any remaining flow into the shared target that does not start at the stacked card is
        // removed from the process. The target's srcFlows list itself is not pruned.
        for (SequenceFlow flow : flows) {
            if (stackedNodeId.equals(flow.getSourceRef())) {
                continue;
            }
            process.removeFlowElement(flow.getId());
        }

        // 只剩单个来源时无需重新计算位置
        if (sources.size() < 2) {
            recalculates.remove(firstTarget.getBusinessKey());
        }
        setStackedElementDatas(stacked);
    }

    /**
     * Join cards whose source set matches another join card's source set are left where the layout
     * put them. Only the remaining join cards are recentred.
     */
    protected void recalculateLocations(BpmnModel bpmnModel, Map<String, BillRelation> relMap, Set<String> recalculates) {
        Set<String> sameSrcKeys = new HashSet<>(recalculates.size());
        // 移除具有相同父关联线
        for (String businessKey : recalculates) {
            if (sameSrcKeys.contains(businessKey)) {
                continue;
            }
            BillRelation relation = relMap.get(businessKey);
            for (String key : recalculates) {
                if (businessKey.equals(key) || sameSrcKeys.contains(key)) {
                    continue;
                }
                BillRelation another = relMap.get(key);
                if (hasSameSources(relation, another)) {
                    sameSrcKeys.add(key);
                    sameSrcKeys.add(businessKey);
                }
            }
        }
        // Both members of every matching pair were added to sameSrcKeys, so neither is recentred.
        recalculates.removeAll(sameSrcKeys);
        Map<String, GraphicInfo> locationMap = bpmnModel.getLocationMap();
        for (String businessKey : recalculates) {
            BillRelation relation = relMap.get(businessKey);
            recalculateLocation(locationMap, relation);
        }
    }
    
    /**
     * True when both cards have the same number of sources and every source key of the first also
     * appears among the second's sources.
     */
    private boolean hasSameSources(BillRelation relation, BillRelation another) {
        List<BillRelation> srcs = relation.getSources();
        List<BillRelation> anosrcs = another.getSources();
        if (srcs.size() != anosrcs.size()) {
            return false;
        }
        Set<String> ids = new HashSet<>(srcs.size());
        for (BillRelation src : srcs) {
            ids.add(src.getBusinessKey());
        }
        for (BillRelation rel : anosrcs) {
            ids.remove(rel.getBusinessKey());
        }
        return ids.isEmpty();
    }
    
    /**
     * Depth-first layout. A card's graphic info is recorded from its current coordinates, its
     * whole row of uncalculated children is placed, and then each child is recursed into.
     * calculated ensures each business key is placed only once.
     */
    protected void calculateLocation(BpmnModel bpmnModel, BillRelation parent, Set<String> calculated) {
        calculated.add(parent.getBusinessKey());
        addGraphicInfo(bpmnModel, parent);
        List<BillRelation> targets = parent.getTargets();
        if (!targets.isEmpty()) {
            calculateChildrenLocation(bpmnModel, parent, calculated);
            for (BillRelation target : targets) {
                if (calculated.contains(target.getBusinessKey())) {
                    continue;
                }
                calculateLocation(bpmnModel, target, calculated);
            }
        }
    }
    
    protected void addGraphicInfo(BpmnModel bpmnModel, BillRelation relation) {
        bpmnModel.addGraphicInfo(relation.getResourceId(), createGraphicInfo(relation.getX(), relation.getY()));
    }
    
    /**
     * Every card uses a fixed 216 by 132 box. Only the position varies.
     */
    protected GraphicInfo createGraphicInfo(int x, int y) {
        GraphicInfo graphic = new GraphicInfo();
        graphic.setWidth(216.0);
        graphic.setHeight(132.0);
        graphic.setX(x);
        graphic.setY(y);
        return graphic;
    }
    
    /**
     * 计算子级坐标
     * 
     * @param bpmnModel model
     * @param parent parent
     */
    protected void calculateChildrenLocation(BpmnModel bpmnModel, BillRelation parent, Set<String> calculated) {
        // Places the parent's uncalculated targets in one row. An odd-sized row has its middle
        // child on the parent line, while left children are placed outward from index middle-1
        // down to 0 and right children from rightIndex upward.
        List<BillRelation> tgts = parent.getTargets();
        List<BillRelation> targets = new ArrayList<>(tgts.size());
        for (BillRelation relation : tgts) {
            if (calculated.contains(relation.getBusinessKey())) {
                continue;
            }
            targets.add(relation);
        }
        if (targets.isEmpty()) {
            return;
        }
        int size = targets.size();
        // For size 3, middle is 1 and indexes 0 and 2 go left and right. For size 4, middle is 2,
        // indexes 1 and 0 go left and 2 and 3 go right, with no centre card.
        boolean odd = size % 2 != 0;
        int middle = odd ? (size - 1) / 2 : size / 2;

        int x = parent.getX();
        int y = parent.getY();
        locX = getLocationX(x);
        locY = getLocationY(y);
        int rightIndex = middle;
        BillRelation last = null;
        BillRelation middleElement = null;
        if(odd) {
            middleElement = targets.get(middle);
            middleElement.setX(locX);
            middleElement.setY(locY);
            last = middleElement;
            rightIndex = middle + 1;
            addGraphicInfo(bpmnModel, middleElement);
        }
        // A single child is already placed, and continuing would read index middle-1, which is -1.
        if (size == 1) {
            return;
        }
        
        // The cursor first moves from the parent past half its width and half the extra width of
        // the nearest child's subtree, before the first left card is placed.
        BillRelation child = targets.get(middle - 1);
        int wholeWidth = Math.abs(getNodeCrossAxisWholeWidth(child));
        setCrossAxisLocation(
                getCrossAxisLocation() - getNodeCrossAxisWidth(parent) - (wholeWidth - getNodeCrossAxisWidth(child)) / 2);
        // Each left card sits beyond the previous one by their subtree half-widths plus getSpace,
        // and the cursor then jumps to that card. With an even row, last starts null, so the first
        // card is only getSpace from the cursor.
        for (int i = middle - 1; i >= 0; i--) {
            BillRelation target = targets.get(i);
            if (last != null) {
                int lastNodeWidth = Math.abs(getNodeCrossAxisWholeWidth(last));
                int wholeWidth1 = Math.abs(getNodeCrossAxisWholeWidth(target));
                int location = getCrossAxisLocation() - (lastNodeWidth - getNodeCrossAxisWidth(last)) / 2 - getSpace()
                        - (wholeWidth1 + getNodeCrossAxisWidth(target)) / 2;
                setNodeCrossAxisLocation(target, location);
            } else {
                int location = getCrossAxisLocation() - getSpace();
                setNodeCrossAxisLocation(target, location);
            }
            setNodeMainAxisLocation(target, getMainAxisLocation());
            last = target;
            setCrossAxisLocation(getNodeCrossAxisLocation(target));
            addGraphicInfo(bpmnModel, target);
        }
        last = middleElement;
        // The cursor is returned to the parent before the right side is laid out in mirror
        // fashion.
        resetCrossAxisLocation(x, y);

        child = targets.get(rightIndex);
        int width = Math.abs(getNodeCrossAxisWholeWidth(child));
        setCrossAxisLocation(
                getCrossAxisLocation() + getNodeCrossAxisWidth(parent) + (width - getNodeCrossAxisWidth(child)) / 2);
        for (int i = rightIndex; i < size; i++) {
            BillRelation target = targets.get(i);
            if (last != null) {
                int lastNodeWidth = Math.abs(getNodeCrossAxisWholeWidth(last));
                int wholeWidth1 = Math.abs(getNodeCrossAxisWholeWidth(target));
                int location = getCrossAxisLocation() + (lastNodeWidth + getNodeCrossAxisWidth(last)) / 2 + getSpace()
                        + (wholeWidth1 - getNodeCrossAxisWidth(target)) / 2;
                setNodeCrossAxisLocation(target, location);
            } else {
                int location = getCrossAxisLocation() + getSpace();
                setNodeCrossAxisLocation(target, location);
            }
            setNodeMainAxisLocation(target, getMainAxisLocation());
            last = target;
            setCrossAxisLocation(getNodeCrossAxisLocation(target));
            addGraphicInfo(bpmnModel, target);
        }
    }
    
    /**
     * Moves the card to the midpoint of its sources' minimum and maximum cross-axis positions. For
     * example, sources at 0 and 472 give 236; a card at 100 is shifted by 136, and its whole
     * subtree is shifted by the same distance. Sources are non-empty for join cards.
     */
    protected void recalculateLocation(Map<String, GraphicInfo> locationMap, BillRelation relation) {
        List<BillRelation> sources = relation.getSources();
        int size = sources.size();
        BillRelation first = sources.get(0);
        int min = getNodeCrossAxisLocation(first);
        int max = min;
        for (int i = 1; i < size; i++) {
            BillRelation source = sources.get(i);
            int location = getNodeCrossAxisLocation(source);
            if(location > max) {
                max = location;
            }
            if(location < min) {
                min = location;
            }
        }
        int location = min + Math.abs(max - min) / 2;
        int distance = location - getNodeCrossAxisLocation(relation);
        translationLocation(relation, distance, locationMap);
    }
    
    /**
     * Shifts the card and its descendants along the cross axis, updating both the relation and its
     * GraphicInfo in the location map.
     */
    protected void translationLocation(BillRelation node, int distance, Map<String, GraphicInfo> locationMap) {
        GraphicInfo graphicInfo = locationMap.get(node.getResourceId());
        int newLocation = getNodeCrossAxisLocation(node) + distance;
        setNodeCrossAxisLocation(node, newLocation);
        setNodeCrossAxisGraphicInfo(graphicInfo, newLocation);
        List<BillRelation> targets = node.getTargets();
        for (BillRelation target : targets) {
            translationLocation(target, distance, locationMap);
        }
    }
    
    protected SequenceFlow createSequenceFlow(BpmnModel bpmnModel, FlowElement source, FlowElement target) {
        return BizFlowGraphUtil.createSequenceFlow(bpmnModel, source, target);
    }
    
    /**
     * Extent of a card's subtree on the cross axis. An even child count is rounded up to odd. For
     * example, if the node width is 216 and there are 2 targets, the extent is 3*216 + 2*20 = 688.
     * A card with no targets spans only its own width.
     */
    protected int getNodeCrossAxisWholeWidth(BillRelation node) {
        Set<String> counted = new HashSet<>();
        int leaves = node.getTargets().size();
        if(node.isRoot()) {
            leaves = Math.max(getLeafElements(node, counted), leaves);
        }
        if(leaves == 0) {
            return getNodeCrossAxisWidth(node);
        }
        if(leaves % 2 == 0) {
            leaves ++;
        }
        return leaves * getNodeCrossAxisWidth(node) + (leaves - 1) * getSpace();
    }
    
    /**
     * Counts descendant cards that have no targets. Only cards with targets are recorded in
     * counted, which stops an inner card from being expanded twice.
     */
    protected int getLeafElements(BillRelation node, Set<String> counted) {
        int count = 0;
        if(counted.contains(node.getBusinessKey())) {
            return 0;
        }
        counted.add(node.getBusinessKey());
        List<BillRelation> targets = node.getTargets();
        for (BillRelation target : targets) {
            if(target.getTargets().isEmpty()) {
                count ++;
            } else {
                count += getLeafElements(target, counted);
            }
        }
        return count;
    }
    
    /**
     * A blank key returns an empty list. Otherwise every relMap value whose business key equals
     * the given key is returned.
     */
    protected List<BillRelation> getCurrentBillRelation(Map<String, BillRelation> relMap, String businessKey) {
        if (WfUtils.isEmpty(businessKey)) {
            return new ArrayList<>();
        }
        List<BillRelation> relations = new ArrayList<>(16);
        for (Entry<String, BillRelation> entry : relMap.entrySet()) {
            BillRelation relation = entry.getValue();
            if (businessKey.equals(relation.getBusinessKey())) {
                relations.add(relation);
            }
        }
        return relations;
    }
    
    /**
     * Maps resource ids to relations so that a flow's source ref can be turned back into its
     * relation. The push-state plugins are looked up once for all entity numbers.
     */
    protected void addIconToElement(BpmnModel bpmnModel, Map<String, BillRelation> relMap, String businessKey) {
        Set<String> entityNumbers = new HashSet<>(16);
        Map<String, BillRelation> nodeRelationMap = new HashMap<>(relMap.size());
        for (Entry<String, BillRelation> entry : relMap.entrySet()) {
            BillRelation relation = entry.getValue();
            entityNumbers.add(relation.getEntityNumber());
            nodeRelationMap.put(relation.getResourceId(), relation);
        }
        Map<String, String> pluginMap = BizFlowGraphUtil.getBillPushStatePlugin(entityNumbers);
        Map<String, GraphicInfo> locationMap = bpmnModel.getLocationMap();
        List<FlowNode> flowNodes = bpmnModel.getMainProcess().findFlowElementsOfType(FlowNode.class);
        for (FlowNode flowNode : flowNodes) {
            List<SequenceFlow> flows = flowNode.getOutgoingFlows();
            if (flows != null && !flows.isEmpty()) {
                // Only the last outgoing flow of each node gets an icon.
                createSequenceFlowIcon(flows.get(flows.size() - 1), nodeRelationMap, locationMap, pluginMap);
            }
        }
        List<BillRelation> currentRelations = getCurrentBillRelation(relMap, businessKey);
        for (BillRelation relation : currentRelations) {
            // Stacked cards stand for several bills, so they never receive the current-bill
            // marker.
            if(relation instanceof StackedBillRelation) {
                continue;
            }
            createCurrentNodeIcon(relation.getSelf());
        }
    }
    
    /**
     * The icon describes the flow's source card: its status, entity, key and, when valid, the
     * push-state plugin for that entity.
     */
    protected void createSequenceFlowIcon(SequenceFlow flow, Map<String, BillRelation> nodeRelationMap,
            Map<String, GraphicInfo> locationMap, Map<String, String> pluginMap) {
        GraphIcon icon = new GraphIcon();
        icon.setHeight(24.0);
        icon.setWidth(24.0);
        BillRelation relation = nodeRelationMap.get(flow.getSourceRef());
        icon.addIconData("type", relation.getStatus());
        icon.addIconData("entityNumber", relation.getEntityNumber());
        icon.addIconData("businessKey", relation.getBusinessKey());
        String plugin = pluginMap.get(relation.getEntityNumber());
        if (ExternalInterfaceUtil.isValidValue(plugin)) {
            icon.addIconData("plugin", plugin);
        }
        // Any status other than "complete" is shown as in progress.
        if ("complete".equals(relation.getStatus())) {
            icon.setShape(FLOW_TIPS_COMPLETEICON);
            icon.addIconData("title", ResManager.loadKDString("下推已完成", "AbstractBillRelationGraphRender_3"
            		,"bos-wf-engine",new Object[0]));
        } else {
            icon.setShape(FLOW_TIPS_UNDERWAYICON);
            icon.addIconData("title", ResManager.loadKDString("下推进行中", "AbstractBillRelationGraphRender_4"
            		,"bos-wf-engine",new Object[0]));
        }
        GraphicInfo source = locationMap.get(flow.getSourceRef());
        GraphicInfo target = locationMap.get(flow.getTargetRef());
        // The subclass decides where the icon sits between the two cards, based on the layout
        // direction.
        createIconGraphicOffset(icon, source, target);
        flow.setIcon(icon);
    }
    
    private void createCurrentNodeIcon(FlowElement element) {
        GraphIcon icon = new GraphIcon();
        icon.setShape(CURRENTNODE_SIGN_ICON);
        icon.setHeight(32.0);
        icon.setWidth(32.0);
        // The -16 offset in each direction is half of the 32 size.
        icon.setOffset(new GraphicOffset(-16.0, -16.0));
        element.setIcon(icon);
    }
    
    /**
     * Non-stacked relations are grouped by entity number so that their bills can be loaded
     * together.
     */
    private void setCardCustomData(Map<String, BillRelation> relMap) {
        List<BillRelation> cards = null;
        Collection<BillRelation> relations = relMap.values();
        Map<String, List<BillRelation>> billCardMap = new HashMap<>(16);
        for (BillRelation relation : relations) {
            if(relation instanceof StackedBillRelation) {
                continue;
            }
            String entityNumber = relation.getEntityNumber();
            cards = billCardMap.get(entityNumber);
            if (cards == null) {
                cards = new ArrayList<>();
                billCardMap.put(entityNumber, cards);
            }
            cards.add(relation);
        }
        // Bill data is loaded in one batch grouped by entity number. Stacked cards are skipped
        // here, and their titles come from setStackedElementDatas.
        Map<String, DynamicObject> billMap = BizFlowGraphUtil.getBillCardData(billCardMap);
        for (Map.Entry<String, BillRelation> entry : relMap.entrySet()) {
            String businessKey = entry.getKey();
            BillRelation relation = entry.getValue();
            if (relation instanceof StackedBillRelation) {
                continue;
            }
            setElementDatas(relation, billMap.get(businessKey));
        }
    }
    
    /**
     * Positions a flow icon relative to its source and target boxes.
     */
    protected abstract void createIconGraphicOffset(GraphIcon icon, GraphicInfo source, GraphicInfo target);

    /**
     * x方向偏移位置
     */
    protected int getLocationX(int x) {
        // Returns the parent's coordinate unchanged. Subclasses may override this to offset the
        // child row along the main axis.
        return x;
    }

    /**
     * y方向偏移位置
     */
    protected int getLocationY(int y) {
        return y;
    }
    
    /**
     * Restores the cross-axis cursor to the parent's position between laying out the left side and
     * the right side.
     */
    protected abstract void resetCrossAxisLocation(int x, int y);

    /**
     * 节点交叉轴长度
     */
    protected abstract int getNodeCrossAxisWidth(BillRelation node);

    /**
     * 交叉轴方向移动位置值
     */
    protected abstract int getCrossAxisLocation();

    /**
     * 主轴方向移动位置值
     */
    protected abstract int getMainAxisLocation();
    
    /**
     * Moves the cross-axis cursor that calculateChildrenLocation reads back through
     * getCrossAxisLocation.
     */
    protected abstract void setCrossAxisLocation(int location);
    
    protected abstract void setNodeMainAxisLocation(BillRelation node, int location);
    
    /**
     * Sets a card's own coordinate, as read back by getNodeCrossAxisLocation during recentring and
     * icon placement.
     */
    protected abstract void setNodeCrossAxisLocation(BillRelation node, int location);
    
    /**
     * Writes the cross-axis coordinate into a stored GraphicInfo, which translationLocation needs
     * to keep the model in step with the relation.
     */
    protected abstract void setNodeCrossAxisGraphicInfo(GraphicInfo graphicInfo, int location);
    
    protected abstract int getNodeCrossAxisLocation(BillRelation node);
    
    /**
     * 节点间距
     */
    protected int getSpace() {
        return DEFAULT_SPACE;
    }
}
