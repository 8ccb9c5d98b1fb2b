package kd.bos.bec.api;

public interface IEventService {
}
