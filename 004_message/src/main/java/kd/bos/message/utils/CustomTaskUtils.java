package kd.bos.message.utils;

public class CustomTaskUtils {
}
