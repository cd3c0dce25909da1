/*
 * Tree and graph helpers for checkout tasks. A task's virtualtask is the task set it belongs to
 * (0 at the top). getAllTasksMap groups all tasks by their set, getAllChildNodes walks that map
 * down to every descendant of a set, getTaskLevel counts the sets above a task using an
 * id-to-parent map kept in the thread cache, and hasCycle tells whether a dependency graph leads
 * from a node back to itself.
 */
package kd.fi.fcc.common.utils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 结账任务层级与循环依赖工具类
 */
public class HasCycleUtils {

    /**
     * 线程缓存中任务id -> 上级任务集id映射的键
     */
    private static final String TASK_PARENT_ID_MAP = "TaskParentIdMap";

    /**
     * 获取所有任务，key为任务集id，value为直接属于该任务集的任务
     */
    public static Map<Long, List<DynamicObject>> getAllTasksMap() {
        DynamicObjectCollection tasks = QueryServiceHelper.query("fcc_checkout_task", "id,virtualtask,tasktype,level",
                new QFilter[0]);
        Map<Long, List<DynamicObject>> taskMap = new HashMap<>(tasks.size());
        for (DynamicObject task : tasks) {
            long virtualTaskId = task.getLong("virtualtask");
            // Top-level tasks belong to no set and are left out.
            if (virtualTaskId == 0L) {
                continue;
            }
            taskMap.computeIfAbsent(virtualTaskId, k -> new ArrayList<>()).add(task);
        }
        return taskMap;
    }

    /**
     * 递归获取任务集下的所有子孙任务，没有时返回null
     */
    public static List<DynamicObject> getAllChildNodes(Long id, Map<Long, List<DynamicObject>> map) {
        List<DynamicObject> children = map.get(id);
        if (children == null || children.isEmpty()) {
            return null;
        }
        List<DynamicObject> allChildren = new ArrayList<>(children);
        for (DynamicObject child : children) {
            List<DynamicObject> descendants = getAllChildNodes(child.getLong("id"), map);
            if (descendants != null) {
                allChildren.addAll(descendants);
            }
        }
        return allChildren;
    }

    /**
     * 获取任务在所属任务集下的层级：顶层为1，每多一层上级任务集加1
     */
    @SuppressWarnings("unchecked")
    public static int getTaskLevel(Long virtualtaskId) {
        if (virtualtaskId == null || virtualtaskId == 0L) {
            return 1;
        }
        // Built once per thread; CheckOutTaskSaveOpPlugin removes it before and after a save.
        Map<Long, Long> parentIdMap = (Map<Long, Long>) ThreadCache.get(TASK_PARENT_ID_MAP,
                HasCycleUtils::getTaskParentIdMap);
        int level = 1;
        Set<Long> visited = new HashSet<>(8);
        Long currentId = virtualtaskId;
        // Each set on the way up adds one level; a repeated id ends the walk, so a loop of sets
        // cannot hang it.
        while (currentId != null && currentId != 0L && visited.add(currentId)) {
            level++;
            currentId = parentIdMap.get(currentId);
        }
        return level;
    }

    /**
     * 判断从id出发沿图的边能否回到id，即是否存在循环依赖
     */
    public static boolean hasCycle(Long id, Map<Long, List<Long>> graph) {
        Set<Long> visited = new HashSet<>(graph.size());
        Deque<Long> stack = new ArrayDeque<>();
        pushAll(stack, graph.get(id));
        while (!stack.isEmpty()) {
            Long node = stack.pop();
            if (id.equals(node)) {
                return true;
            }
            if (visited.add(node)) {
                pushAll(stack, graph.get(node));
            }
        }
        return false;
    }

    /**
     * 将节点的后继压栈
     */
    private static void pushAll(Deque<Long> stack, List<Long> nodes) {
        if (nodes == null) {
            return;
        }
        for (Long node : nodes) {
            stack.push(node);
        }
    }

    /**
     * 查询所有任务的 任务id -> 上级任务集id 映射
     */
    private static Object getTaskParentIdMap() {
        DynamicObjectCollection tasks = QueryServiceHelper.query("fcc_checkout_task", "id,virtualtask", new QFilter[0]);
        Map<Long, Long> parentIdMap = new HashMap<>(tasks.size());
        for (DynamicObject task : tasks) {
            parentIdMap.put(task.getLong("id"), task.getLong("virtualtask"));
        }
        return parentIdMap;
    }
}
