/*
 * Static helpers that pass evaluation bookkeeping (the current expression and property, log
 * messages and per-node log values) to the context only when it is a WFElContext; for any other
 * ELContext each setter does nothing and getLogValue returns null.
 */
package de.odysseus.el.util;

import de.odysseus.el.context.WFElContext;
import de.odysseus.el.tree.ExpressionNode;

import javax.el.ELContext;

public class ELResolverUtil{

    public ELResolverUtil(){

    }
    public static void addMsg(ELContext context, String msg){
        if(context instanceof WFElContext) ((WFElContext)context).addLogMsg(msg);
    }
    /**
     * Clears the current property and then the log messages, whereas clearCurrentProp below leaves
     * messages in place.
     */
    public static void clearAll(ELContext context){
        if(context instanceof WFElContext){
        	((WFElContext) context).clearCurrentProp();
        	((WFElContext) context).clearLogMsg();
        }
    }
    public static void clearCurrentProp(ELContext context){
        if(context instanceof WFElContext){
            ((WFElContext) context).clearCurrentProp();
        }
    }
    public static void setCurrentExpression(ELContext context, String expression){
        if(context instanceof WFElContext) ((WFElContext)context).setCurrentExpression(expression);
    }
    /**
     * The argument order is reversed here, with the expression text before the context.
     */
    public static void setCurrentProp(String leftExp, ELContext context) {
    	if(context instanceof WFElContext) ((WFElContext)context).setCurrentProp(leftExp);
    }
    /**
     * For any other context type, null comes back without a lookup.
     */
    public static Object getLogValue(ELContext context, ExpressionNode node){
        if(context instanceof WFElContext){
            return ((WFElContext) context).getLogValue(node);
        }
        else return null;
    }
    public static void putLogValue(ELContext context, ExpressionNode node, Object logVal){
        if(context instanceof WFElContext) ((WFElContext) context).putLogValue(node,logVal);
    }
}
