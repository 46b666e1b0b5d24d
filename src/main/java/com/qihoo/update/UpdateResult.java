/*
 * One query's answer: the QueryTask id and, from query, exactly one ApkUpdateInfo.
 */
package com.qihoo.update;

import com.qihoo.product.ApkUpdateInfo;

import java.util.List;

public class UpdateResult {
    public int taskId;
    public List<ApkUpdateInfo> updateInfos;
}
