/*
 * Stand-in for the platform (not the real kd.bos API): a multilingual text, language to text.
 */
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {
}
