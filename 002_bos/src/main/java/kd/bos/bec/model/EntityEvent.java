package kd.bos.bec.model;

public class EntityEvent {
}
