package kd.bos.bec.engine;

public class EventDispatchContext {
}
