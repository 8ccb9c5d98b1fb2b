package kd.bos.bec.engine.el;

public class EventModelVariableScope {
}
