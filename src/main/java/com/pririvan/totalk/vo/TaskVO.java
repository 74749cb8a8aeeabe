package com.pririvan.totalk.vo;

import java.util.List;

/**
 * The user's task cards from /task/userTasks: offer wall, game, reward ad and daily scratch card,
 * with the points earned so far.
 */
public class TaskVO {
    private String totalRewardPT;
    private OfferWallBean offerWall;
    private GameBean game;
    private RewardAdBean rewardAd;
    private DailyScratchBean dailyScratch;

    public String getTotalRewardPT() {
        return totalRewardPT;
    }

    public OfferWallBean getOfferWall() {
        return offerWall;
    }

    public GameBean getGame() {
        return game;
    }

    public RewardAdBean getRewardAd() {
        return rewardAd;
    }

    public DailyScratchBean getDailyScratch() {
        return dailyScratch;
    }

    /**
     * One task: its id, how often it was done, and its state (WAIT_FOR_RECEIVE when the reward can
     * be claimed).
     */
    public static class TasksBean {
        private String id;
        private String curTimes;
        private String status;

        public String getId() {
            return id;
        }

        public String getCurTimes() {
            return curTimes;
        }

        public String getStatus() {
            return status;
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

        public boolean sIsNoTask() {
            return noTask;
        }
    }

    public static class OfferWallBean extends CardBean {
        private List<TasksBean> tasks;

        public List<TasksBean> getTasks() {
            return tasks;
        }
    }

    public static class GameBean extends CardBean {
        private List<TasksBean> tasks;

        public List<TasksBean> getTasks() {
            return tasks;
        }
    }

    public static class DailyScratchBean extends CardBean {
        private List<TasksBean> tasks;

        public List<TasksBean> getTasks() {
            return tasks;
        }
    }

    public static class RewardAdBean extends CardBean {
        private TasksBean task;

        public TasksBean getTask() {
            return task;
        }
    }
}
