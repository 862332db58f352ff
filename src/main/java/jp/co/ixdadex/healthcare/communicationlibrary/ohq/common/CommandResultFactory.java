/*
 * Builds internal command results as FlagNode values that pair the common result base code with a
 * flag the caller chooses.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.ohq.common;

import jp.co.ixdadex.healthcare.communicationlibrary.util.FlagNode;

public final class CommandResultFactory {
    /** The factory method */
    public static FlagNode create(int inFlag) {
        /* 内部用コマンド結果の作成 */
        return new FlagNode(CommandCodes.RESULT_BASE_CODE, inFlag);
    }
}
