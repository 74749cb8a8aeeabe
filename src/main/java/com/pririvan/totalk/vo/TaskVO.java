/*
 * Holds the task hub as a total of reward points plus four cards. Each card extends CardBean for
 * its title and noTask flag. The offer wall, game and daily scratch cards each carry a list of
 * TasksBean, while the reward-ad card carries a single TasksBean. Any card, list or task is null
 * when unset, so readers check each level before going deeper.
 */
package com.pririvan.totalk.vo;

import java.util.List;

/**
 * The user's task cards from /task/userTasks: offer wall, game, reward ad and daily scratch card,
 * with the points earned so far.
 */
public class TaskVO {
    /**
     * Text, not a number, so parse it before any arithmetic.
     */
    private String totalRewardPT;
    private OfferWallBean offerWall;
    private GameBean game;
    private RewardAdBean rewardAd;
    private DailyScratchBean dailyScratch;

    public String getTotalRewardPT() {
        return totalRewardPT;
    }

    public void setTotalRewardPT(String totalRewardPT) {
        this.totalRewardPT = totalRewardPT;
    }

    public OfferWallBean getOfferWall() {
        return offerWall;
    }

    public void setOfferWall(OfferWallBean offerWall) {
        this.offerWall = offerWall;
    }

    public GameBean getGame() {
        return game;
    }

    public void setGame(GameBean game) {
        this.game = game;
    }

    public RewardAdBean getRewardAd() {
        return rewardAd;
    }

    public void setRewardAd(RewardAdBean rewardAd) {
        this.rewardAd = rewardAd;
    }

    public DailyScratchBean getDailyScratch() {
        return dailyScratch;
    }

    public void setDailyScratch(DailyScratchBean dailyScratch) {
        this.dailyScratch = dailyScratch;
    }

    /**
     * One task: its id, how often it was done, and its state (WAIT_FOR_RECEIVE when the reward can
     * be claimed).
     */
    public static class TasksBean {
        private String id;
        /**
         * curTimes is text, so compare counts only after parsing. As numbers "3" comes before
         * "10", but as strings "10" sorts first.
         */
        private String curTimes;
        /**
         * Plain text, null when unset. Writing "WAIT_FOR_RECEIVE".equals(status) avoids a null
         * dereference.
         */
        private String status;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getCurTimes() {
            return curTimes;
        }

        public void setCurTimes(String curTimes) {
            this.curTimes = curTimes;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }
    }

    /**
     * A card's title and whether it has no task left today.
     */
    public static class CardBean {
        private String text;
        private boolean noTask;

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        /**
         * noTask is read through sIsNoTask and reads false when unset, so a card without the flag
         * appears to still have tasks.
         */
        public boolean sIsNoTask() {
            return noTask;
        }

        public void setNoTask(boolean noTask) {
            this.noTask = noTask;
        }
    }

    /**
     * Each of the three list cards declares its own tasks field rather than sharing one in
     * CardBean, so a change to one does not carry over to the others.
     */
    public static class OfferWallBean extends CardBean {
        private List<TasksBean> tasks;

        public List<TasksBean> getTasks() {
            return tasks;
        }

        public void setTasks(List<TasksBean> tasks) {
            this.tasks = tasks;
        }
    }

    public static class GameBean extends CardBean {
        private List<TasksBean> tasks;

        public List<TasksBean> getTasks() {
            return tasks;
        }

        public void setTasks(List<TasksBean> tasks) {
            this.tasks = tasks;
        }
    }

    public static class DailyScratchBean extends CardBean {
        private List<TasksBean> tasks;

        public List<TasksBean> getTasks() {
            return tasks;
        }

        public void setTasks(List<TasksBean> tasks) {
            this.tasks = tasks;
        }
    }

    public static class RewardAdBean extends CardBean {
        /**
         * Holds one task, not a list, so code that walks every card's tasks must handle this card
         * on its own.
         */
        private TasksBean task;

        public TasksBean getTask() {
            return task;
        }

        public void setTask(TasksBean task) {
            this.task = task;
        }
    }
}
