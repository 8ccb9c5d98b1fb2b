/*
 * Lays out the bill-flow graph from top to bottom by mapping the base renderer's main axis to Y
 * and its cross axis to X, so a node's cross-axis size is its width. Edges leave the source at the
 * bottom centre, both when they are first created and again after every location recalculation.
 * Edge icons are offset using the source's bottom-centre point and a point on the target's top
 * edge.
 */
package kd.bos.workflow.bizflow.graph.render;

import java.util.Map;

import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.bpmn.graph.model.GraphIcon;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.GraphicInfo;
import kd.bos.workflow.bpmn.model.GraphicOffset;
import kd.bos.workflow.bpmn.model.SequenceFlow;

/**
 * <p>纵向单据流转图生成器</p>
 */
public class VerticalBillRelationGraphRender extends AbstractBillRelationGraphRender {

    public VerticalBillRelationGraphRender() {
        super();
    }

    public VerticalBillRelationGraphRender(int stackLmit) {
        super(stackLmit);
    }

    /**
     * For example, a node at y = 20 puts the next row at 20 + 132 + 100 = 252.
     */
    @Override
    protected int getLocationY(int y) {
        // 节点高度 + 节点垂直间距
        return y + 132 + 100;
    }

    /**
     * Only X is reset, because Y is the main axis here and is managed by the base renderer.
     */
    @Override
    protected void resetCrossAxisLocation(int x, int y) {
        locX = x;
    }

    @Override
    protected int getNodeCrossAxisWidth(BillRelation node) {
        return node.getWidth();
    }

    @Override
    protected int getCrossAxisLocation() {
        return locX;
    }

    @Override
    protected int getMainAxisLocation() {
        return locY;
    }

    @Override
    protected void setCrossAxisLocation(int location) {
        locX = location;
    }

    @Override
    protected void setNodeMainAxisLocation(BillRelation node, int location) {
        node.setY(location);
    }

    @Override
    protected void setNodeCrossAxisLocation(BillRelation node, int location) {
        node.setX(location);
    }

    @Override
    protected void setNodeCrossAxisGraphicInfo(GraphicInfo info, int location) {
        info.setX(location);
    }

    @Override
    protected int getNodeCrossAxisLocation(BillRelation node) {
        return node.getX();
    }

    @Override
    protected SequenceFlow createSequenceFlow(BpmnModel bpmnModel, FlowElement source, FlowElement target) {
        // The exit settings are appended after the base style, so the style the base renderer
        // builds stays in front of them.
        SequenceFlow sequenceFlow = super.createSequenceFlow(bpmnModel, source, target);
        // 设置连线的出入口
        sequenceFlow.setStyle(String.format("%sexitX=0.5;exitY=1;", sequenceFlow.getStyle()));
        return sequenceFlow;
    }

    @Override
    protected void recalculateLocation(Map<String, GraphicInfo> locationMap, BillRelation relation) {
        // The base recalculation runs first. The bottom-centre exit text is then appended to every
        // flow in the relation's source flows, after whatever style each flow already has.
        super.recalculateLocation(locationMap, relation);
        for (SequenceFlow flow : relation.getSrcFlows()) {
            // 纵向流转图设置连线的出入口
            flow.setStyle(String.format("%s%s", flow.getStyle(), "exitX=0.5;exitY=1;"));
        }
    }

    @Override
    protected void createIconGraphicOffset(GraphIcon icon, GraphicInfo source, GraphicInfo target) {
        double x1 = source.getX() + source.getWidth() / 2D;
        double y1 = source.getY() + source.getHeight();
        double x2 = target.getX() + source.getWidth() / 2D;
        double y2 = target.getY();
        // The vertical offset is a quarter of the gap plus half the icon height. For rows 100
        // apart and a 16-high icon, y = 25 + 8 = 33, which is applied as -33. The horizontal
        // offset is half the X difference adjusted by half the icon width, and its sign depends on
        // whether x2 lies right or left of x1.
        double y = (y2 - y1) / 4D + icon.getHeight() / 2D;
        if (x2 >= x1) {
            double x = (x2 - x1) / 2D + icon.getWidth() / 2D;
            icon.setOffset(new GraphicOffset(0D - x, 0D - y));
        } else {
            double x = (x1 - x2) / 2D - icon.getWidth() / 2D;
            icon.setOffset(new GraphicOffset(x, 0D - y));
        }
    }
}
