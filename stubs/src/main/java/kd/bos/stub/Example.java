/*
 * Stand-in for the platform (not the real kd.bos API): the example, which does the host's part of
 * a user's click. It runs an operation of an entity on records of the database (kd.db.url) or on
 * objects given as JSON, or imports JSON rows, then prints the result's success, every message,
 * the option variables and the import log, after the background tasks have ended.
 *
 *   Example                                   make the tables and print this usage
 *   Example ENTITY OPERATION PK,PK,...|@objects.json [variable=value ...]
 *   Example ENTITY import @rows.json
 */
package kd.bos.stub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.plugin.impt.BatchImportPlugin;

public final class Example {
    private Example() {
    }

    public static void main(String[] args) throws Exception {
        Store.connection();
        if (args.length < 3) {
            System.out.println("tables ready in " + Store.url());
            System.out.println("usage: ENTITY OPERATION PK,PK,...|@objects.json [variable=value ...]");
            System.out.println("       ENTITY import @rows.json");
            return;
        }
        String entity = args[0];
        String operation = args[1];
        if ("import".equals(operation)) {
            ImportLogger logger = BatchImportPlugin.importRows(entity, readJson(args[2]));
            System.out.println("import failed rows: " + logger.getFailed());
            logger.getMessages().forEach(m -> System.out.println("import log: " + m));
        } else {
            List<Object> data = new ArrayList<>();
            if (args[2].startsWith("@")) {
                JSONArray objects = readJson(args[2]);
                for (int i = 0; i < objects.size(); i++) {
                    data.add(JsonData.toObject(Metadata.entity(entity), objects.getJSONObject(i)));
                }
            } else {
                for (String pk : args[2].split(",")) {
                    data.add(Long.parseLong(pk.trim()));
                }
            }
            OperateOption option = OperateOption.create();
            for (int i = 3; i < args.length; i++) {
                String[] kv = args[i].split("=", 2);
                option.setVariableValue(kv[0], kv.length > 1 ? kv[1] : "");
            }
            OperationResult result = kd.bos.servicehelper.operation.OperationServiceHelper
                    .executeOperation(operation, entity, data.toArray(), option);
            System.out.println("success: " + result.isSuccess());
            if (result.getMessage() != null) {
                System.out.println("message: " + result.getMessage());
            }
            for (ValidationErrorInfo info : result.getAllErrorInfo()) {
                System.out.println(info.getLevel() + " [" + info.getPkValue() + "] " + info.getMessage());
            }
            System.out.println("variables: " + option.getVariables());
        }
        for (String failure : ThreadService.awaitAll()) {
            System.out.println("background task failed: " + failure);
        }
    }

    private static JSONArray readJson(String arg) throws IOException {
        String text = new String(Files.readAllBytes(Paths.get(arg.substring(1))), StandardCharsets.UTF_8);
        return JSON.parseArray(text);
    }
}
